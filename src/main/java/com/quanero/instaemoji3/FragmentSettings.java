/*
 * Builds the settings screen and wires each of its rows to an action. onCreateView inflates the
 * layout, shows the installed version name, and hides rows that do not apply: the floating-window
 * toggle on Lollipop and later, and the ads and SlickDroid rows when OnlineParametersParser
 * supplies no data for them. The click listeners open Play Store pages or URLs, send Google
 * Analytics events, or start and stop FloatingWindowService. Values read in onCreateView are
 * stored in fields so the listeners can use them later. The floating-window row's tag holds the
 * drawable id it currently shows, and that tag serves as the toggle's state.
 */
package com.quanero.instaemoji3;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FragmentSettings extends Fragment {

	private static final String TAG = "FragmentSettings";
	private RelativeLayout mLayoutAbout;
	private RelativeLayout mLayoutUpdate;
	private RelativeLayout mLayoutRateUs;
	private RelativeLayout mLayoutMyAds;
	private RelativeLayout mLayoutSlickDroid;
	/**
	 * Its tag holds Integer R.drawable.ic_checked or ic_unchecked, set together with the image,
	 * and the click listener reads it to decide which way to toggle.
	 */
	private RelativeLayout mLayoutFloatingWindow;
	
	private ImageView mImageEnableFloatingWindow;
	private TextView mTextViewMyAdsTitle;
	private ImageView mImageUpdateRedDot;
	private TextView mTextViewVersion;
	private View mViewSeparator1;
	
	/**
	 * Looks up the version name by a fixed package string rather than context.getPackageName(). If
	 * that package is not found, it logs the error and returns the initial empty name.
	 */
	static public String getVerName(Context context) {
		String name = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo("com.quanero.instaemoji3", 0);
			name = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return name;
	}
	
	/**
	 * Must equal the fully qualified class name of FloatingWindowService, because isServiceRunning
	 * matches it exactly against each running service's class name.
	 */
	private final String SERVICE_NAME = "com.quanero.instaemoji3.FloatingWindowService";
	/**
	 * Needs the fragment to be attached, since it calls getActivity(). Passing Integer.MAX_VALUE
	 * asks for every running service, and the loop visits all of them without stopping early, so
	 * the result is true if any entry matches.
	 */
	public boolean isServiceRunning(String name) {
	    boolean serviceRunning = false;
	    ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
	    Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
	    while (i.hasNext()) {
	    	ActivityManager.RunningServiceInfo runningService = i.next();
	    	if (runningService.service.getClassName().equals(name)) 
	    	{            
	    		serviceRunning = true;            
	    	}    
	    }
	    return serviceRunning;
	}
	
	/**
	 * Compares the installed version name, parsed as a float, with the online version. For
	 * example, installed "1.2" parses to 1.2f, so an online value of 1.3 gives true. A name like
	 * "1.2.3" makes parseFloat throw NumberFormatException.
	 */
	private boolean isNewApplicationAvailable(MainActivity activity)
	{
		// check for update
		String version = getVerName(activity);		
		float currentVersion = Float.parseFloat(version);
		
		if (OnlineParametersParser.getApplicationVersion() > currentVersion) 
			return true;

		return false;
	}
	
	private String mMyAdsTitle = null;
	private String mMyAdsTitleCN = null;
	private String mMyAdsUrl = null;
	private String mSlickDroidUrl = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);

		// find the image views to be modified
		mImageEnableFloatingWindow = (ImageView) fragmentView.findViewById(R.id.Settings_Image_EnableFloatingWindow);
		
		// find relative layouts 
		mLayoutAbout = (RelativeLayout) fragmentView.findViewById(R.id.Layout_About);
		mLayoutUpdate = (RelativeLayout) fragmentView.findViewById(R.id.Layout_Update);
		mLayoutRateUs = (RelativeLayout) fragmentView.findViewById(R.id.Layout_RateUs);
		mLayoutMyAds = (RelativeLayout) fragmentView.findViewById(R.id.Layout_MyAds);
		mTextViewMyAdsTitle = (TextView) fragmentView.findViewById(R.id.Settings_Text_MyAds);
		mLayoutSlickDroid = (RelativeLayout) fragmentView.findViewById(R.id.Layout_SlickDroid);
		mLayoutFloatingWindow = (RelativeLayout) fragmentView.findViewById(R.id.Layout_EnableFloatingWindow);
		
		// find the version text and the red dot image view
		mTextViewVersion = (TextView) fragmentView.findViewById(R.id.Settings_Text_Version);
		mImageUpdateRedDot = (ImageView) fragmentView.findViewById(R.id.Settings_Image_UpdateRedDot);
		
		mViewSeparator1 = fragmentView.findViewById(R.id.Layout_Seperator1);

		final MainActivity activity = (MainActivity) getActivity();

		// show version
		mTextViewVersion.setText(getVerName(activity));
		
		// Preferences live in the private file "settings". A missing "enable_floating_window" key
		// counts as enabled.
		SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The toggle's image, tag and click listener are all set up only under this same SDK
		// check, so the listener never reads a missing tag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// check if floating window feature is enabled
			boolean active = prefs.getBoolean("enable_floating_window", true);
			if (active) 
			{
				mImageEnableFloatingWindow.setImageResource(R.drawable.ic_checked);
				mLayoutFloatingWindow.setTag(Integer.valueOf(R.drawable.ic_checked));
			} 
			else 
			{
				mImageEnableFloatingWindow.setImageResource(R.drawable.ic_unchecked);
				mLayoutFloatingWindow.setTag(Integer.valueOf(R.drawable.ic_unchecked));
			}
		} 
		else 
		{
			// hide the floating window option on lollipop and above
			mLayoutFloatingWindow.setVisibility(View.GONE);
			mViewSeparator1.setVisibility(View.GONE);
		}
		
		// The red dot uses INVISIBLE rather than GONE, so the update row keeps its layout whether
		// or not the dot shows.
		if (isNewApplicationAvailable(activity)) {
			mImageUpdateRedDot.setVisibility(View.VISIBLE);
		} else {
			mImageUpdateRedDot.setVisibility(View.INVISIBLE);
		}
		
		// parse the ads parameters now
		mMyAdsTitle = OnlineParametersParser.getMyAdsTitle();
		mMyAdsTitleCN = OnlineParametersParser.getMyAdsTitleCN();
		mMyAdsUrl = OnlineParametersParser.getMyAdsUrl();
		// The ads row stays visible only when there is a URL and at least one of the two titles.
		// The row's click listener therefore only runs with a non-null mMyAdsUrl.
		if ((mMyAdsTitle == null && mMyAdsTitleCN == null) || 
				mMyAdsUrl == null) {
			// hide this button
			mLayoutMyAds.setVisibility(View.GONE);
		} else {
			// getLanguage() returns only the language code, so both zh_CN and zh_TW give "zh".
			String language = Locale.getDefault().getLanguage();
			// Chinese locales get the CN title when it exists, and so does any locale when only
			// the CN title was given. Otherwise the default title is used.
			if ((language.equals("zh") && mMyAdsTitleCN != null) || mMyAdsTitle == null) {
				mTextViewMyAdsTitle.setText(mMyAdsTitleCN);
			} else {
				mTextViewMyAdsTitle.setText(mMyAdsTitle);
			}
		}
		
		mSlickDroidUrl = OnlineParametersParser.getSlickDroidUrl();
		// A hidden row cannot be clicked, so the SlickDroid listener only runs with a non-null
		// URL.
		if (mSlickDroidUrl == null) {
			// hide this button
			mLayoutSlickDroid.setVisibility(View.GONE);
		}

		// About
		mLayoutAbout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
		});

		// Update
		mLayoutUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				String launcherPackage = activity.getPackageName();

				// The store page targets this app's own package unless an update exists and the
				// online parameters name a different package. A null name or the literal string
				// "null" keeps the current package.
				if (isNewApplicationAvailable(activity)) { 
					String newLauncherPackage = OnlineParametersParser.getApplicationPackageName();
					if (newLauncherPackage != null && !newLauncherPackage.equals("null")) {
						launcherPackage = newLauncherPackage;
					}

					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ launcherPackage)));
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+ launcherPackage)));
					}
				} else {
					Toast.makeText(activity, R.string.already_latest, Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Rate Us
		mLayoutRateUs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();

				String app_launcher_package = activity.getPackageName();

				// Unlike the update row, this always opens a store page. It switches to the online
				// package name only when a newer version is reported.
				if (isNewApplicationAvailable(activity)) {
					String newLauncherPackage = OnlineParametersParser.getApplicationPackageName();
					if (newLauncherPackage != null && !newLauncherPackage.equals("null")) {
						app_launcher_package = newLauncherPackage;
					}
				}
				// setPackage limits the intent to the com.android.vending app. If that app is
				// absent, the catch opens the web page in whatever handles http.
				try {
					// ask the market app
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + app_launcher_package))
					.setPackage("com.android.vending"));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://play.google.com/store/apps/details?id="+ app_launcher_package)));
				}
				
				// Get tracker.
				Tracker t = GoogleAnalytics.getInstance(activity).getTracker("UA-XXXXXXXX-X");
				// Records the rate_us event with action "menu", after the store intent has been
				// started.
				t.send(MapBuilder.createEvent(
						"rate_us", // Event category
						"menu", // Action
						null, // Event label
						null)   // Event value
				.build());
			}
		});

		// Ads
		mLayoutMyAds.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				
				final String httpsPrefix = "https://play.google.com/store/apps/details?id=";
				final String httpPrefix = "http://play.google.com/store/apps/details?id=";
				final String marketPrefix = "market://details?id=";
				
				String adsUrl = mMyAdsUrl;
				if (adsUrl.startsWith(httpsPrefix)) {
					// convert https to market://
					String installUrl = adsUrl.replace(httpsPrefix, marketPrefix);
					
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse(installUrl)).setPackage("com.android.vending"));
					} catch (android.content.ActivityNotFoundException anfe) {
						// If the store app cannot handle it, the original URL is opened unchanged.
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(mMyAdsUrl)));
					}
				} else if (adsUrl.startsWith(httpPrefix)) {
					// convert http to market://
					String installUrl = adsUrl.replace(httpPrefix, marketPrefix);
					
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse(installUrl)).setPackage("com.android.vending"));
					} catch (android.content.ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(mMyAdsUrl)));
					}
				} else {
					// Any other URL opens with whichever app handles its scheme, and no exception
					// is caught here.
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(mMyAdsUrl)));
				}
				
				// Get tracker.
				Tracker t = GoogleAnalytics.getInstance(activity).getTracker("UA-XXXXXXXX-X");
				t.send(MapBuilder.createEvent(
						"my_ads", // Event category
						null, // Action
						null, // Event label
						null)   // Event value
				.build());
			}
		});
		
		// SlickDroid
		mLayoutSlickDroid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity activity = (MainActivity) getActivity();
				
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(mSlickDroidUrl)));
				
				// Get tracker.
				Tracker t = GoogleAnalytics.getInstance(activity).getTracker("UA-XXXXXXXX-X");
				t.send(MapBuilder.createEvent(
						"slickdroid", // Event category
						null, // Action
						null, // Event label
						null)   // Event value
				.build());
			}
		});

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// floating window enabled/disabled
			mLayoutFloatingWindow.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{ 
					// The tag names the image currently shown, so ic_unchecked means the feature
					// is off and this click turns it on.
					int resID = ((Integer) v.getTag()).intValue();
	
					if (resID == R.drawable.ic_unchecked) 
					{
						// active the service first
						if (isServiceRunning(SERVICE_NAME) == false) 
						{
							Intent floatingWindowService = new Intent(getActivity(), FloatingWindowService.class);
							getActivity().startService(floatingWindowService);
						}
						
						// change the image and store in settings
						SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putBoolean("enable_floating_window", true);
						// commit() writes synchronously, so the stored value is saved before the
						// image and tag change.
						editor.commit();
	
						mImageEnableFloatingWindow.setImageResource(R.drawable.ic_checked);
						mLayoutFloatingWindow.setTag(Integer.valueOf(R.drawable.ic_checked));
					} 
					else 
					{
						// deactivate the service first
						if (isServiceRunning(SERVICE_NAME) == true) 
						{
							Intent floatingWindowService = new Intent(getActivity(), FloatingWindowService.class);
							getActivity().stopService(floatingWindowService);
						}			
						
						// change the image and store in settings
						SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putBoolean("enable_floating_window", false);
						editor.commit();
	
						mImageEnableFloatingWindow.setImageResource(R.drawable.ic_unchecked);
						// Resetting the tag here makes the next click take the enabling branch.
						mLayoutFloatingWindow.setTag(Integer.valueOf(R.drawable.ic_unchecked));
					}
				}
			});
		}

		return fragmentView;
	}

}
