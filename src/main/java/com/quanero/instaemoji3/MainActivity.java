/*
 * Runs the app's main screen: a bar of four tabs (stickers, favorites, recents, settings), a title
 * bar with a back button, and one fragment container whose content is tracked in mFragmentState.
 * Each tab listener calls a load method that replaces the container fragment, runs the transaction
 * at once and polls the fragment manager. The state moves forward only when the expected fragment
 * is found, and updateTab and updateTitleBar then redraw from that state. onCreate may also start
 * the floating-window service, loads a banner ad and starts BackgroundDbTask. That task installs
 * and updates sticker packages in the private stickers directory and in StickerManager's database,
 * using bundled assets and a server. Launch extras sent by the floating window are recorded and
 * exposed through public getters.
 */
package com.quanero.instaemoji3;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One fragment container is shared by every screen, so at most one of the tagged fragments is
 * meant to be attached at a time, apart from the package list that stays on the back stack under a
 * stickers screen.
 */
public class MainActivity extends FragmentActivity {
	private final String TAG = "MainActivity";
	private final String SERVICE_NAME = "com.quanero.instaemoji3.FloatingWindowService";

	private TextView mTextViewStickers;
	private TextView mTextViewFavorites;
	private TextView mTextViewRecents;
	private TextView mTextViewSettings;
	private TextView mTextViewTitle;
	private TextView mTextViewBack;
	
	/**
	 * Set by the ad listener when an ad arrives; onConfigurationChanged reads it so that rotating
	 * back to portrait shows only an ad that has actually loaded.
	 */
	private boolean adViewLoaded = false;
	/**
	 * Path of the package whose stickers are open. It is kept while other tabs are shown so the
	 * stickers tab can reopen the same package, and it is cleared by back navigation.
	 */
	private String mSelectedPackagePath;
	/**
	 * Filled by handleLaunchIntent on every launch or new intent, so it describes only the most
	 * recent intent.
	 */
	private boolean mLaunchedByFloatWindow ;
	private String mTopApplicationName;

	/**
	 * Tags name the fragment in the container; the loaders check for them to tell whether a
	 * transaction has taken effect.
	 */
	private final String FRAGMENT_TAG_PACKAGE_LIST = "package_list";
	private final String FRAGMENT_TAG_STICKERS = "stickers";
	private final String FRAGMENT_TAG_FAVORITES = "favorites";
	private final String FRAGMENT_TAG_RECENTS = "recents";
	private final String FRAGMENT_TAG_SETTINGS = "settings";

	private String mServerAddress = "http://203.0.113.10/instaemoji";

	/**
	 * Explicit numbers let the state be saved as an int in onSaveInstanceState and turned back
	 * into a constant in onRestoreInstanceState.
	 */
	enum FragmentState {
        NONE(0),
        PACKAGE_LIST(1),
        STICKERS(2),
        FAVORITES(3),
        RECENTS(4),
        SETTINGS(5);

        private final int value;

        private FragmentState(int value) {
                this.value = value;
        }

        public int getValue() {
                return value;
        }
        
        /**
         * Returns the same text as the constant's name, matched by number instead of by the
         * built-in name.
         */
        public String toString() {
    		String stateString = null;
			switch (value) {
			case 0:
				stateString = "NONE";
				break;
			case 1:
				stateString = "PACKAGE_LIST";
				break;
			case 2:
				stateString = "STICKERS";
				break;
			case 3:
				stateString = "FAVORITES";
				break;
			case 4:
				stateString = "RECENTS";
				break;
			case 5:
				stateString = "SETTINGS";
				break;
			}
			return stateString;
        }

		/**
		 * Overloads the built-in valueOf(String); any number outside 0 to 5 falls through the
		 * switch and returns null.
		 */
		public static FragmentState valueOf(int state) {
			FragmentState s = null;
			switch (state) {
			case 0:
				s = NONE;
				break;
			case 1:
				s = PACKAGE_LIST;
				break;
			case 2:
				s = STICKERS;
				break;
			case 3:
				s = FAVORITES;
				break;
			case 4:
				s = RECENTS;
				break;
			case 5:
				s = SETTINGS;
				break;
			}
			return s;
		}
	}
	private FragmentManager mFragmentManager = null;

	/**
	 * Holds what the container currently shows. Only the load and unload methods and
	 * onRestoreInstanceState change it, and the load methods change it only after the expected
	 * fragment has been found.
	 */
	FragmentState mFragmentState = FragmentState.NONE;

	/**
	 * Builds a "STATE_"-prefixed label that every caller in this class puts into a log message.
	 */
	private String getStateString(FragmentState s) {
		String stateString = null;
		switch (s) {
    	case NONE:
			stateString = "STATE_NONE";
			break;
		case PACKAGE_LIST:
			stateString = "STATE_PACKAGE_LIST";
			break;
		case STICKERS:
			stateString = "STATE_STICKERS";
			break;
		case FAVORITES:
			stateString = "STATE_FAVORITES";
			break;
		case RECENTS:
			stateString = "STATE_RECENTS";
			break;
		case SETTINGS:
			stateString = "STATE_SETTINGS";
			break;
    	}
		return stateString;
	}
	
	/**
	 * Returns the installed package's versionName, or an empty string when the lookup throws
	 * NameNotFoundException, which is logged.
	 */
	private String getVerName() {
		String verName = "";
		try {
			verName = this.getPackageManager().getPackageInfo(
					"com.quanero.instaemoji3", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getVerName", e.getMessage());
		}
		return verName;
	}

	/**
	 * Compares versions as floats. A local versionName of "1.5" becomes 1.5f, and a remote
	 * application version of 1.6 from OnlineParametersParser gives true. The remote value is
	 * available only after BackgroundDbTask has loaded the online parameters.
	 */
	private boolean isNewApplicationAvailable() {
		String localAppVersion = getVerName();
		float localAppVersionNumber = Float.parseFloat(localAppVersion);
		if (OnlineParametersParser.getApplicationVersion() > localAppVersionNumber ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Resets all four tabs to normal icons and colours, then highlights the tab for the current
	 * state. The settings icon gets its red-dot variant whenever a newer app version is reported,
	 * whether or not that tab is selected.
	 */
	private void updateTab() {
		Drawable drawableFavorites = this.getResources().getDrawable(R.drawable.ic_favorites);
		Drawable drawableStickers = this.getResources().getDrawable(R.drawable.ic_stickers);
		Drawable drawableRecents = this.getResources().getDrawable(R.drawable.ic_recents);
		Drawable drawableSettings = this.getResources().getDrawable(R.drawable.ic_settings);
		
		if (isNewApplicationAvailable()) {
			drawableSettings = this.getResources().getDrawable(R.drawable.ic_settings_red_dot);
		}
		
		mTextViewFavorites.setTextColor(getResources().getColor(
				R.color.tab_string_normal));
		mTextViewStickers.setTextColor(getResources().getColor(
				R.color.tab_string_normal));
		mTextViewRecents.setTextColor(getResources().getColor(
				R.color.tab_string_normal));
		mTextViewSettings.setTextColor(getResources().getColor(
				R.color.tab_string_normal));
		
		// PACKAGE_LIST and STICKERS both highlight the stickers tab, because a package's stickers
		// open inside that tab. NONE falls to the default case, which logs and leaves every tab
		// unhighlighted.
		switch (mFragmentState) {
		case PACKAGE_LIST:
		case STICKERS:
			drawableStickers = this.getResources().getDrawable(R.drawable.ic_stickers_highlight);
			mTextViewStickers
					.setTextColor(getResources().getColor(
							R.color.tab_string_highlight));
			break;
		case FAVORITES:
			drawableFavorites = this.getResources().getDrawable(R.drawable.ic_favorites_highlight);
			mTextViewFavorites.setTextColor(getResources().getColor(
					R.color.tab_string_highlight));
			break;
		case RECENTS:
			drawableRecents = this.getResources().getDrawable(R.drawable.ic_recents_highlight);
			mTextViewRecents.setTextColor(getResources().getColor(
					R.color.tab_string_highlight));
			break;
		case SETTINGS:
			drawableSettings = this.getResources().getDrawable(R.drawable.ic_settings_highlight);
			if (isNewApplicationAvailable()) {
				drawableSettings = this.getResources().getDrawable(R.drawable.ic_settings_highlight_red_dot);
			}
			mTextViewSettings.setTextColor(getResources().getColor(
					R.color.tab_string_highlight));
			break;
		default:
			Log.e(TAG, "invalid updateTab state = " + getStateString(mFragmentState));
			break;
		}
		
		mTextViewFavorites.setCompoundDrawablesWithIntrinsicBounds(null, drawableFavorites, null, null);
		mTextViewStickers.setCompoundDrawablesWithIntrinsicBounds(null, drawableStickers, null, null);
		mTextViewRecents.setCompoundDrawablesWithIntrinsicBounds(null, drawableRecents, null, null);
		mTextViewSettings.setCompoundDrawablesWithIntrinsicBounds(null, drawableSettings, null, null);
	}

	/**
	 * Chooses the title from the state and shows the back button only in STICKERS. NONE matches no
	 * branch and leaves the title as it was.
	 */
	private synchronized void updateTitleBar() {
		if (mFragmentState == FragmentState.FAVORITES) {
			mTextViewTitle.setText(R.string.favorites);
			mTextViewBack.setVisibility(View.GONE);

		} else if (mFragmentState == FragmentState.RECENTS) {
			mTextViewTitle.setText(R.string.recents);
			mTextViewBack.setVisibility(View.GONE);

		} else if (mFragmentState == FragmentState.SETTINGS) {
			mTextViewTitle.setText(R.string.settings);
			mTextViewBack.setVisibility(View.GONE);

		} else if (mFragmentState == FragmentState.PACKAGE_LIST) {
			mTextViewTitle.setText(R.string.stickers);
			mTextViewBack.setVisibility(View.GONE);

		} else if (mFragmentState == FragmentState.STICKERS) {
			// The title comes from the database row for the selected path. The Chinese name is
			// used when the default locale's language code is "zh".
			StickerPackage stickerPackage = StickerManager
					.getPackageFromDatabase(mSelectedPackagePath);
			if (Locale.getDefault().getLanguage().equals("zh")) {
				mTextViewTitle.setText(stickerPackage.name_cn);
			} else {
				mTextViewTitle.setText(stickerPackage.name);
			}
			mTextViewBack.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Asks the activity manager for every running service (limit Integer.MAX_VALUE) and matches on
	 * the component's class name. An empty list returns false right away.
	 */
	public boolean isServiceRunning(Context context, String className) {  
	    boolean isRunning = false;  
	    ActivityManager activityManager = (ActivityManager)  
	    context.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningServiceInfo> serviceList  
	    = activityManager.getRunningServices(Integer.MAX_VALUE);  
	    if (!(serviceList.size()>0)) {  
	        return false;  
	    }  
	    for (int i=0; i<serviceList.size(); i++) {    
	        if (serviceList.get(i).service.getClassName().equals(className) == true) {  
	            isRunning = true;  
	            break;  
	        }  
	    }    
	    return isRunning;  
	}
	
	/**
	 * Does nothing when the list or a package's stickers are already shown, so pressing the
	 * stickers tab again does not reset a package that is open.
	 */
	private synchronized void loadPackageList() {
		if (mFragmentState == FragmentState.PACKAGE_LIST) {
			Log.d(TAG, "loadPackageList current state is already PACKAGE_LIST");
			return;
		} else if (mFragmentState == FragmentState.STICKERS) {
			Log.w(TAG,
					"loadPackageList current state is STICKERS");
			return;
		}
		
    	// Passes the scroll position last captured in loadFragmentFavorites so the new list can
    	// start where the user left it.
    	Bundle bundle = new Bundle();
    	bundle.putInt("position", mListPosition);

    	Fragment fragmentPackageList =  new FragmentPackageList2();
    	fragmentPackageList.setArguments(bundle);
    	FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
    	fragmentTransaction.replace(R.id.layout_fragment, fragmentPackageList, FRAGMENT_TAG_PACKAGE_LIST).commit();
    	// Runs the committed transaction immediately instead of waiting for the main loop, so the
    	// check below usually succeeds on its first pass.
    	mFragmentManager.executePendingTransactions();
		// Polls up to 20 times at 100 ms, about 2 seconds, sleeping on the calling thread until
		// the list is attached and the favorites fragment is gone.
		for (int i = 0; i < 20; i++) {
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_PACKAGE_LIST) == null
					|| mFragmentManager.findFragmentByTag(FRAGMENT_TAG_FAVORITES) != null) {
				SystemClock.sleep(100);
			} else {
				break;
			}
		}
		// On timeout the state keeps its old value, so the tab bar keeps showing the previous tab.
		if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_PACKAGE_LIST) == null
				|| mFragmentManager.findFragmentByTag(FRAGMENT_TAG_FAVORITES) != null) {
			Log.e(TAG, "failed to load package list fragment");
			return;
		} else {
			Log.d(TAG, "change state to PACKAGE_LIST");
			mFragmentState = FragmentState.PACKAGE_LIST;
		}
    	return;
	}

	/**
	 * Allowed only from PACKAGE_LIST. The Stickers tab listener relies on this by calling
	 * loadPackageList first.
	 */
	private synchronized void loadFragmentStickers(String path) {
		if (mFragmentState != FragmentState.PACKAGE_LIST) {
			Log.e(TAG, "onPackageSelected incorrect state = " + mFragmentState);
			return;
		}
		
		Fragment stickersFragment = new FragmentStickers();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		// This back stack entry is what unloadFragmentStickers pops to bring back the package list
		// that this replace removes.
		fragmentTransaction.addToBackStack(FRAGMENT_TAG_STICKERS);
		
		Bundle bundle=new Bundle();
		bundle.putString("arguments", path);
		stickersFragment.setArguments(bundle);
		
		fragmentTransaction.replace(R.id.layout_fragment, stickersFragment, FRAGMENT_TAG_STICKERS).commit();
		mFragmentManager.executePendingTransactions();
		
		// Same 2-second polling budget as the other loaders; the state becomes STICKERS only once
		// the fragment is found.
		for (int i = 0; i < 20; i++) {
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_STICKERS) == null) {
				SystemClock.sleep(100);
			} else {
				break;
			}
		}
		
		if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_STICKERS) == null) {
			Log.e(TAG, "failed to load stickers fragment");
		} else {
			Log.d(TAG, "change state to STICKERS");
			mFragmentState = FragmentState.STICKERS;
		}
	}
	
	/**
	 * Returns to the package list by popping the back stack entry added in loadFragmentStickers.
	 * In any other state it only logs.
	 */
	private synchronized void unloadFragmentStickers() {
		if (mFragmentState == FragmentState.STICKERS) {
			try {
				// popBackStack throws IllegalStateException after the activity's state has been
				// saved. The exception is logged, and the poll below still decides whether the
				// state changes.
				mFragmentManager.popBackStack();
				mFragmentManager.executePendingTransactions();
			} catch (IllegalStateException e) {
				Log.e(TAG, "unloadFragmentStickers: e = " + e.toString());
			}

			// Waits up to about 2 seconds for the stickers fragment to be removed, and only then
			// marks the state PACKAGE_LIST.
			for (int i = 0; i < 20; i++) {
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_STICKERS) != null) {
					SystemClock.sleep(100);
				} else {
					break;
				}
			}
			
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_STICKERS) != null) {
				Log.e(TAG, "failed to unload stickers fragment");
			} else {
				Log.d(TAG, "unloadFragmentStickers change state to PACKAGE_LIST");
				mFragmentState = FragmentState.PACKAGE_LIST;
			}
		} else {
			Log.d(TAG, "unloadFragmentStickers current state = " + getStateString(mFragmentState));
		}

	}
	
	/**
	 * Leaves STICKERS by popping the back stack first, so the favorites replace starts from the
	 * package list and not from a back stack entry. Favorites reuse FragmentStickers, told apart
	 * by the "favorites" argument.
	 */
	private void loadFragmentFavorites() {
		Fragment fragmentFavorites = null;
		Log.d(TAG, "loadFragmentFavorites current state = " + getStateString(mFragmentState));

		if (mFragmentState == FragmentState.STICKERS) {
			unloadFragmentStickers();
			Log.d(TAG, "after unloadFragmentStickers current state = " + getStateString(mFragmentState));
		} else if (mFragmentState == FragmentState.PACKAGE_LIST) {
			// Saves the list's scroll position before the list is replaced, for loadPackageList to
			// restore later.
			FragmentPackageList2 fragPackList = (FragmentPackageList2) mFragmentManager
					.findFragmentByTag(FRAGMENT_TAG_PACKAGE_LIST);
			if (fragPackList != null) {
				mListPosition = fragPackList.getPosition();
			}
		}
		

		if (mFragmentState != FragmentState.FAVORITES) {
			fragmentFavorites = new FragmentStickers();
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			Bundle bundle=new Bundle();
			bundle.putString("arguments", "favorites");
			fragmentFavorites.setArguments(bundle);

			// commit throws IllegalStateException once state has been saved. The fallback waits
			// 500 ms and commits with state loss allowed, so the switch still happens but may not
			// survive the activity being recreated.
			try {
			    fragmentTransaction.replace(R.id.layout_fragment, fragmentFavorites, FRAGMENT_TAG_FAVORITES).commit();
			} catch(IllegalStateException e) {
				SystemClock.sleep(500);
				mFragmentManager.beginTransaction().replace(R.id.layout_fragment, fragmentFavorites, FRAGMENT_TAG_FAVORITES).commitAllowingStateLoss();
			}
			mFragmentManager.executePendingTransactions();

			// Success needs favorites attached and the package list detached; otherwise the state
			// is left unchanged.
			for (int i = 0; i < 20; i++) {
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_FAVORITES) == null
						|| mFragmentManager.findFragmentByTag(FRAGMENT_TAG_PACKAGE_LIST) != null) {
					SystemClock.sleep(100);
				} else {
					break;
				}
			}
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_FAVORITES) == null
					|| mFragmentManager.findFragmentByTag(FRAGMENT_TAG_PACKAGE_LIST) != null) {
				Log.e(TAG, "failed to load favorites fragment");
				return;
			} else {
				Log.d(TAG, "change state to FAVORITES");
				mFragmentState = FragmentState.FAVORITES;
			}
		} else {
			// When favorites is already showing, no transaction is made; the loop only checks that
			// the tagged fragment is present.
			Log.d(TAG, "loadFragmentFavorites state is already FAVORITES do nothing");
			
			for (int i = 0; i < 20; i++) {
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_FAVORITES) == null) {
					SystemClock.sleep(100);
				} else {
					break;
				}
			}
			
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_FAVORITES) == null) {
				Log.e(TAG, "failed to find fragment favorites");
			}
		}
	}
	
	/**
	 * Follows the same steps as loadFragmentFavorites with the "recents" argument and tag. The
	 * difference is that it does not save the list position, so the position last saved by the
	 * favorites switch stays in effect.
	 */
	private void loadFragmentRecents() {
		Fragment fragmentRecents = null;
		Log.d(TAG, "loadFragmentFavorites current state = " + getStateString(mFragmentState));

		if (mFragmentState == FragmentState.STICKERS) {
			unloadFragmentStickers();
			Log.d(TAG, "after unloadFragmentStickers current state = " + getStateString(mFragmentState));
		}

		// When leaving PACKAGE_LIST, success also requires that the list fragment has been
		// detached.
		if (mFragmentState != FragmentState.RECENTS) {
			fragmentRecents = new FragmentStickers();
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			Bundle bundle=new Bundle();
			bundle.putString("arguments", "recents");
			fragmentRecents.setArguments(bundle);

			try {
			    fragmentTransaction.replace(R.id.layout_fragment, fragmentRecents, FRAGMENT_TAG_RECENTS).commit();
			} catch(IllegalStateException e) {
				SystemClock.sleep(500);
				mFragmentManager.beginTransaction().replace(R.id.layout_fragment, fragmentRecents, FRAGMENT_TAG_RECENTS).commitAllowingStateLoss();
			}
			mFragmentManager.executePendingTransactions();

			for (int i = 0; i < 20; i++) {
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_RECENTS) == null
						|| mFragmentManager.findFragmentByTag(FRAGMENT_TAG_PACKAGE_LIST) != null) {
					SystemClock.sleep(100);
				} else {
					break;
				}
			}
			
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_RECENTS) == null
					|| mFragmentManager.findFragmentByTag(FRAGMENT_TAG_PACKAGE_LIST) != null) {
				Log.e(TAG, "failed to load recents fragment");
				return;
			} else {
				Log.d(TAG, "change state to RECENTS");
				mFragmentState = FragmentState.RECENTS;
			}
		} else {
			Log.d(TAG, "loadFragmentFavorites state is already RECENTS do nothing");
			
			for (int i = 0; i < 20; i++) {
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_RECENTS) == null) {
					SystemClock.sleep(100);
				} else {
					break;
				}
			}
			
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_RECENTS) == null) {
				Log.e(TAG, "failed to find fragment recents");
			}
		}
	}

	/**
	 * Loads FragmentSettings instead of FragmentStickers. Success depends only on the settings tag
	 * being found, without the list-detached check used by favorites and recents.
	 */
	private void loadFragmentSettings() {
		Fragment fragmentSettings = null;
		Log.d(TAG, "loadFragmentSettings current state = " + getStateString(mFragmentState));

		if (mFragmentState == FragmentState.STICKERS) {
			unloadFragmentStickers();
			Log.d(TAG, "after unloadFragmentStickers current state = " + getStateString(mFragmentState));
		}

		if (mFragmentState != FragmentState.SETTINGS) {
			fragmentSettings = new FragmentSettings();
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			Bundle bundle=new Bundle();
			bundle.putString("arguments", "settings");
			fragmentSettings.setArguments(bundle);

			try {
			    fragmentTransaction.replace(R.id.layout_fragment, fragmentSettings, FRAGMENT_TAG_SETTINGS).commit();
			} catch(IllegalStateException e) {
				SystemClock.sleep(500);
				mFragmentManager.beginTransaction().replace(R.id.layout_fragment, fragmentSettings, FRAGMENT_TAG_SETTINGS).commitAllowingStateLoss();
			}
			mFragmentManager.executePendingTransactions();
			for (int i = 0; i < 20; i++) {
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_SETTINGS) == null) {
					SystemClock.sleep(100);
				} else {
					break;
				}
			}
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_SETTINGS) == null) {
				Log.e(TAG, "failed to load settings fragment");
			} else {
				Log.d(TAG, "change state to SETTINGS");
				mFragmentState = FragmentState.SETTINGS;
				// After a successful switch, any other tagged fragment still found is logged as an
				// error, since settings should be the only fragment in the container.
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_PACKAGE_LIST) != null) {
					Log.e(TAG, "fragment package list is found");
				} 
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_FAVORITES) != null) {
					Log.e(TAG, "fragment favorites is found");
				}
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_RECENTS) != null) {
					Log.e(TAG, "fragment recents is found");
				}
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_STICKERS) != null) {
					Log.e(TAG, "fragment stickers is found");
				}
			}
		} else {
			Log.d(TAG, "loadFragmentFavorites state is already SETTINGS do nothing");
			for (int i = 0; i < 20; i++) {
				if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_SETTINGS) == null) {
					SystemClock.sleep(100);
				} else {
					break;
				}
			}
			if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_SETTINGS) == null) {
				Log.e(TAG, "failed to find fragment settings");
			}
		}
	}

	/**
	 * Stores the path before loading so updateTitleBar can look up the package name. The path
	 * stays stored even if the load is refused or times out.
	 */
	public void onPackageSelected(String path) {
		mSelectedPackagePath = path;
		loadFragmentStickers(path);
		updateTitleBar();
	}

	/**
	 * Consumes back only while a package's stickers are shown. Clearing the path there makes a
	 * later stickers-tab press show the list and not reopen the package.
	 */
	private synchronized boolean onKeyBack() {
		boolean bConsumed = false;
		if (mFragmentState == FragmentState.STICKERS) {
			unloadFragmentStickers();
			mSelectedPackagePath = null;
			updateTab();
			updateTitleBar();
			bConsumed = true;
		}

		return bConsumed;
	}
	
	/**
	 * Only the exact string "true" in the "launched_by_float_window" extra sets the flag. A
	 * missing bundle, a missing extra or any other value clears it.
	 */
	private void handleLaunchIntent(Intent intent) {
		Bundle  bundle = intent.getExtras();
    	if (bundle != null) {
    		String strLaunchedByFloatWindow = bundle.getString("launched_by_float_window");
    		if (strLaunchedByFloatWindow != null && strLaunchedByFloatWindow.equals("true")) {
    			Log.d(TAG, "strLaunchedByFloatWindow is true");
    			mLaunchedByFloatWindow = true;
    			mTopApplicationName = bundle.getString("top_application_name");
    			Log.d(TAG, "mTopApplicationName : "+mTopApplicationName);
    			// Sends an analytics event whose action is the name of the application the
    			// floating window reported as being on top.
    			Tracker tracker = GoogleAnalytics.getInstance(MainActivity.this).getTracker("UA-XXXXXXXX-X");
    			tracker.send(MapBuilder
    				    .createEvent("floatwindow",        // Event category (required)
    				                 mTopApplicationName,     // Event action (required)
    				                 null,   // Event label
    				                 null)            // Event value
    				    .build()
    				);

    		} else {
    			if (strLaunchedByFloatWindow == null) {
    				Log.d(TAG, "strLaunchedByFloatWindow is null");
    			} else {
        			Log.d(TAG, "strLaunchedByFloatWindow is not true: "+strLaunchedByFloatWindow);
    			}
    			mLaunchedByFloatWindow = false;
    		}
    	} else {
    		mLaunchedByFloatWindow = false;
    	}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If inflating the main layout throws a RuntimeException, the alternate layout is used;
		// both must contain the view ids looked up below.
		try{
			setContentView(R.layout.activity_main);
		} 
		catch(RuntimeException e)
		{
			setContentView(R.layout.activity_main_no_blur);
		}

		Log.d(TAG, "onCreate");

        // Created here and released by unregisterAllTasks in onDestroy.
        mDownloadTaskManager = new DownloadTaskManager();
		
		// Pairs with activityStop in onStop for analytics screen tracking.
		EasyTracker.getInstance(this).activityStart(this);

		mTextViewStickers = (TextView) findViewById(R.id.text_TabStickers);
		mTextViewFavorites = (TextView) findViewById(R.id.text_TabFavorites);
		mTextViewRecents = (TextView) findViewById(R.id.text_TabRecents);
		mTextViewSettings = (TextView) findViewById(R.id.text_TabSettings);
		mTextViewTitle = (TextView) findViewById(R.id.text_Title);
		mTextViewBack = (TextView) findViewById(R.id.text_Back);

		mTextViewStickers.setOnClickListener(mTextViewStickersOnClickListener);
		mTextViewFavorites.setOnClickListener(mTextViewFavoritesOnClickListener);
		mTextViewRecents.setOnClickListener(mTextViewRecentsOnClickListener);
		mTextViewSettings.setOnClickListener(mTextViewSettingsOnClickListener);
		mTextViewBack.setOnClickListener(mTextViewBackOnClickListener);
		
		Intent intent = this.getIntent();
		handleLaunchIntent(intent) ;

        // Applies only below Lollipop. On first run the default true is written, so later reads
        // find an explicit value that the settings screen can change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			boolean bEnableFloatingWindow = false ;
			
			SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
			
			if (!sp.contains("enable_floating_window")) {
				bEnableFloatingWindow = true ;
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("enable_floating_window", true);
				editor.commit();
			} else {
				bEnableFloatingWindow = sp
						.getBoolean("enable_floating_window", true);
			}
			
			if (bEnableFloatingWindow) {
				boolean bIsServiceRunning = isServiceRunning(this, SERVICE_NAME);
				if (!bIsServiceRunning) {
					Intent i = new Intent(this, FloatingWindowService.class);
					this.startService(i);

				}
			}
		}

		// Must run before loadPackageList and updateTitleBar, and before BackgroundDbTask, since
		// all of them read StickerManager's database.
		StickerManager.init(getApplicationContext());

		
		mFragmentManager = this.getSupportFragmentManager();
		
		boolean bFoundPackageList = false;
		boolean bFoundFavorites = false;
		boolean bFoundSettings = false;
		boolean bFoundRecents = false;
		// After the activity is recreated, the manager has already re-added the previous fragments
		// under their tags. Finding any of the four top-level tags skips loadPackageList so a
		// second list is not stacked over them. Null entries are skipped.
		List<Fragment> list = mFragmentManager.getFragments();
		if (list != null) {
			for (int i = 0 ; i < list.size(); i++) {
				Fragment fragment = list.get(i);
				if (fragment == null) {
					continue;
				}
				String str = fragment.getTag();
				Log.w(TAG,
						"loadPackageList: found fragment: "
								+ fragment.getTag());
				if (str.equals(FRAGMENT_TAG_PACKAGE_LIST)) {
					bFoundPackageList = true;
				} else if (str.equals(FRAGMENT_TAG_FAVORITES)) {
					bFoundFavorites = true;
				} else if (str.equals(FRAGMENT_TAG_SETTINGS)) {
					bFoundSettings = true;
				} else if (str.equals(FRAGMENT_TAG_RECENTS)) {
					bFoundRecents = true;
				}
			}
		}

		Log.d(TAG, "mFragmentState = " + mFragmentState.toString());
		if (mFragmentState == FragmentState.NONE && bFoundPackageList == false
				&& bFoundFavorites == false && bFoundSettings == false
				&& bFoundRecents == false) {
			loadPackageList();
		}

		updateTab();
		updateTitleBar();

		// The ad stays hidden until onAdLoaded decides from the screen rotation.
		adView = (AdView) findViewById(R.id.adView);
		adView.setVisibility(View.GONE);

		// Ads are requested only from API 11 up; onDestroy uses the same check before destroying
		// the view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AdRequest adRequest = new AdRequest.Builder().setGender(
					AdRequest.GENDER_FEMALE).build();

			adView.setAdListener(new AdListener() {
				public void onAdLoaded() {
					adViewLoaded = true;
					
					Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
					int screenOrientation = defaultDisplay
							.getRotation();
					
					// Rotations 0 and 180 count as portrait and show the ad; 90 and 270 hide it.
					if (screenOrientation == Surface.ROTATION_0
							|| screenOrientation == Surface.ROTATION_180) {
						if (adViewLoaded) {
							adView.setVisibility(View.VISIBLE);
							Log.d(TAG, "adLoaded, screen 0 show ad");
						}
					} else {
						adView.setVisibility(View.GONE);
						Log.d(TAG, "adLoaded, screen 90 not show ad");
					}
				}
				
				// Records an analytics event each time the ad is opened.
				public void onAdOpened() {
					Tracker tracker = GoogleAnalytics.getInstance(MainActivity.this).getTracker("UA-XXXXXXXX-X");
					tracker.send(MapBuilder
						    .createEvent("ad_click",        // Event category (required)
						                 "ad_click",     // Event action (required)
						                 null,   // Event label
						                 null)            // Event value
						    .build()
						);
					Log.d(TAG, "ad_click");
				}
			});
			adView.loadAd(adRequest);
		}

		// A saved "server_address" preference replaces the built-in address. This has to happen
		// before the task starts, because the task builds every server URL from mServerAddress.
		mServerAddress = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server_address", mServerAddress);
		BackgroundDbTask backgroundDbTask = new BackgroundDbTask();
        backgroundDbTask.execute("");
	}
	
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// Re-runs the visibility rule from onAdLoaded. It hides the ad first and shows it again
    	// only in a portrait rotation after an ad has loaded.
    	Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
		AdView adView = (AdView) findViewById(R.id.adView);
		
		adView.setVisibility(View.GONE);
		
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int screenOrientation = defaultDisplay
				.getRotation();
		if (screenOrientation == Surface.ROTATION_0
				|| screenOrientation == Surface.ROTATION_180) {
			if (adViewLoaded) {
				adView.setVisibility(View.VISIBLE);
				Log.d(TAG, "onConfigurationChanged, adViewLoaded, screen 0 show ad");
			}
		} else {
			adView.setVisibility(View.GONE);
			Log.d(TAG, "onConfigurationChanged, screen 90 show ad");
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When onKeyBack has handled the key, false is returned without calling super, so the
		// default back action, which would finish the activity, does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean consumed = onKeyBack();
			if (consumed) {
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Redraws after resuming, which picks up a state restored in onRestoreInstanceState and
		// any change in the update red dot.
		updateTab();
		updateTitleBar();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		// A new intent can change the float-window flag and caller, so both bars are redrawn
		// afterwards.
		handleLaunchIntent(intent);
		updateTab();
		updateTitleBar();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		// The ad view is destroyed only on the API levels where onCreate loaded it.
    		adView.destroy();
		}
    	mDownloadTaskManager.unregisterAllTasks();
        super.onDestroy();
    }

    /**
     * Scroll position handed to each new package list as its "position" argument; it starts at 0
     * and is updated only when favorites replaces the list.
     */
    int mListPosition = 0;


    @Override
    public void onSaveInstanceState(Bundle outState) {
    	Log.d(TAG, "onSaveInstanceState, mFragmentState = "+mFragmentState.getValue());
		if (mSelectedPackagePath != null) {
			Log.d(TAG, "onSaveInstanceState, mSelectedPackagePath = "
					+ mSelectedPackagePath);
		} else {
			Log.d(TAG, "onSaveInstanceState, mSelectedPackagePath = null");
		}
        // The state is saved as its int value and the path as a string that may be null;
        // onRestoreInstanceState reads back both keys.
        outState.putInt("mFragmentState", mFragmentState.getValue());
        outState.putString("mSelectedPackagePath", mSelectedPackagePath);

        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle inState) {
    	mSelectedPackagePath = inState.getString("mSelectedPackagePath");
    	// A missing key reads as 0 and maps to NONE. This runs after onCreate, so the restored
    	// state replaces whatever onCreate set, and onResume then redraws both bars.
    	mFragmentState = FragmentState.valueOf(inState.getInt("mFragmentState"));
    	Log.d(TAG, "onRestoreInstanceState1, mFragmentState = "+mFragmentState.getValue());
		if (mSelectedPackagePath != null) {
			Log.d(TAG, "onRestoreInstanceState1, mSelectedPackagePath = "
					+ mSelectedPackagePath);
		} else {
			Log.d(TAG, "onRestoreInstanceState1, mSelectedPackagePath = null");
		}

        super.onRestoreInstanceState(inState);
    }

    // Load TabStickers fragment
    private View.OnClickListener mTextViewStickersOnClickListener = new View.OnClickListener()
    {
        // Shows the list, which does nothing if the list or stickers are already up, then reopens
        // the remembered package. loadFragmentStickers refuses unless the list load reached
        // PACKAGE_LIST.
        public void onClick(View v) {
        	loadPackageList();
        	if (mSelectedPackagePath != null) {
        		loadFragmentStickers(mSelectedPackagePath);
        	}

        	updateTab();
        	updateTitleBar();
        }
   };

    // Load Favorites fragment
    private View.OnClickListener mTextViewFavoritesOnClickListener = new View.OnClickListener()
    {
        // Each tab switch is followed by a redraw of both bars from whatever state the loader
        // reached.
        public void onClick(View v) {
        	loadFragmentFavorites();	
        	updateTab();
        	updateTitleBar();
        }
   };

    // Load Recents fragment
    private View.OnClickListener mTextViewRecentsOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
        	loadFragmentRecents();	
        	updateTab();
        	updateTitleBar();
        }
   };

    // Load Settings fragment
    private View.OnClickListener mTextViewSettingsOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
        	loadFragmentSettings();
			updateTab();
			updateTitleBar();
        }
   };
   
    /**
     * Unlike onKeyBack it does not redraw the tabs. The highlight is the same anyway, because
     * STICKERS and PACKAGE_LIST both mark the stickers tab.
     */
    private View.OnClickListener mTextViewBackOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
        	mSelectedPackagePath = null;
        	unloadFragmentStickers();
        	updateTitleBar();
        }
   };

   /**
    * Shows a message with OK and Later buttons. The count is stored before the user answers; OK
    * marks the app as reviewed and opens its store page.
    */
   public void showRateUsDialog(int iDialogTextId) {
		

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		SharedPreferences settings = getSharedPreferences("analytics", Context.MODE_PRIVATE);

		// Counts every time the dialog is shown in the "analytics" preferences, whatever the user
		// then chooses.
		int dialogCount = settings.getInt("rate_dialog_count", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("rate_dialog_count", dialogCount + 1);
		edit.commit();

		builder.setMessage(iDialogTextId);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences settings = getSharedPreferences("analytics", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("has_reviewed", true);
				edit.commit();
				

        		String appPackageName = getPackageName();
        		String localAppVersion = getVerName();
        		float localAppVersionNumber = Float.parseFloat(localAppVersion);
        		// Uses the same version comparison as isNewApplicationAvailable. When the server
        		// reports a newer version together with a package name that is neither null nor
        		// the text "null", that package is rated in place of this one.
        		if (OnlineParametersParser.getApplicationVersion() > localAppVersionNumber ) {
        			String newAppPackageName = OnlineParametersParser.getApplicationPackageName();
        			if (newAppPackageName != null && !newAppPackageName.equals("null")) {
        				appPackageName = newAppPackageName;
        			}
        		}
        	
        		// Tries the store app first with a market URI. If no activity can handle it,
        		// ActivityNotFoundException leads to the same page over plain HTTP.
        		try {
        		                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).setPackage("com.android.vending"));
        		            } catch (ActivityNotFoundException anfe) {
        		            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        		            }
        		Tracker tracker = GoogleAnalytics.getInstance(MainActivity.this).getTracker("UA-XXXXXXXX-X");
        		tracker.send(MapBuilder
        			    .createEvent("rate_us",        // Event category (required)
        			                 "dialog",     // Event action (required)
        			                 null,   // Event label
        			                 null)            // Event value
        			    .build()
        		);
		    }});
		builder.setNegativeButton(R.string.later, null);
		AlertDialog rateDialog = builder.create();
		rateDialog.show();

		// The cancel listener is attached after show and only logs.
		rateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		   public void onCancel(DialogInterface dialog) {
			   Log.d(TAG, "Dialog cancelled");
		   }
		});
	}

	/**
	 * Reports the flag from the most recent launch or new intent.
	 */
	public boolean isLaunchedByFloatWindow() {
		return mLaunchedByFloatWindow;
	}
	
	/**
	 * Name of the top application from the last float-window launch, or null if the current launch
	 * did not come from it.
	 */
	public String getFloatWindowCaller() {
		return mTopApplicationName;
	}

    public void saveListPosition(int position) {
    }

    public DownloadTaskManager mDownloadTaskManager;
    private AdView adView;
    
    /**
     * Installs and updates sticker packages off the UI thread. onPreExecute sets up the directory
     * and parser on the UI thread, doInBackground parses the local list and may fetch a newer one
     * from the server, and onPostExecute redraws the tabs.
     */
    class BackgroundDbTask extends AsyncTask<String, Integer, String> {
    	AssetManager mAssetManager;
    	Context mApplicationContext;
    	File mStickersDir;
    	String mStickersDirPath;
    	PackageListParser mPackageListParser;
    	
    	/**
    	 * An asset counts as existing when it can be opened; both exception types give false.
    	 */
    	private boolean assetExists(String assetPath) {
			boolean bExists = false;
			try {
				InputStream in = mAssetManager.open(assetPath);
				in.close();
				bExists = true;
			} catch (FileNotFoundException e) {
				
			} catch (IOException e) {
				
			}
			return bExists;
		}
		
		/**
		 * Replaces any existing file and copies in 1 KB chunks. IOException is printed and not
		 * passed on, so callers get no failure signal.
		 */
		private void copyAssetToFile(String assetPath, String dstFilePath) {
    		try {
    			File dstFile = new File(dstFilePath);
    			if (dstFile.exists()) {
    				dstFile.delete();
    			}
    			dstFile.createNewFile();
    			FileOutputStream out = new FileOutputStream(dstFilePath);
    	        InputStream in = mAssetManager.open(assetPath);
    	        byte[] buf = new byte[1024];  
    	        int len;  
    	        while((len = in.read(buf)) != -1){  
    	            out.write(buf, 0, len);  
    	        }  
    	        out.flush(); 
    	        out.close();
    	        in.close();
    		} catch (IOException e) {
				e.printStackTrace();
			}

    	}
		
		/**
		 * Compares canonical paths and requires the base plus a separator as the prefix. A path
		 * that climbs out with ".." fails, and so does the directory itself; an IOException also
		 * gives false.
		 */
		private boolean isInsideDir(String dirPath, String filePath) {
			try {
				String base = new File(dirPath).getCanonicalPath();
				String target = new File(filePath).getCanonicalPath();
				return target.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * Keeps the text after the last slash as the file name, so "stickers/cat.zip" is copied to
		 * dstDirPath/cat.zip. The path is returned whether or not the copy worked.
		 */
		private String copyAssetToDir(String srcAssetPath, String dstDirPath) {
			int slash = srcAssetPath.lastIndexOf('/');
			String zipFilename = srcAssetPath.substring(slash+1);
			String fileFromAsset = dstDirPath + "/" + zipFilename;
			copyAssetToFile(srcAssetPath, fileFromAsset);
			
			return fileFromAsset;
		}
		
		/**
		 * Saves the URL's last path segment into dstDir; ".../packages.xml" becomes
		 * dstDir/packages.xml. A name that would land outside dstDir is refused before connecting.
		 * Returns the final path, or null on any failure.
		 */
		private String downloadFileFromNet(String url, String dstDir) {
			int slash = url.lastIndexOf('/');
			String filename = url.substring(slash+1);
			String filePath = dstDir + "/" + filename;
			if (!isInsideDir(dstDir, filePath)) {
				Log.e(TAG, "downloadFileFromNet: invalid file name " + filename);
				return null;
			}
			try {
				URLConnection con = new URL(url).openConnection();
				
				// The reported length is -1 when the server sends none, and such a download is
				// then rejected after reading.
				int packageSize = con.getContentLength();

				int nRead = 0;
				// The download goes to a side file that replaces the old one only when complete.
				File file = new File(filePath + ".part");
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				// Bytes are counted as they are written so the total can be compared with the
				// reported length once the stream ends.
				FileOutputStream out = new FileOutputStream(file);
				InputStream in = con.getInputStream();
    	        byte[] buf = new byte[1024*4];
    	        int len;  
    	        while((len = in.read(buf)) != -1){  
    	            out.write(buf, 0, len);
    	            nRead += len;
    	        }  
    	        out.flush(); 
    	        out.close();
    	        in.close();
    	        // only a download with a known and fully received length counts
    	        if (packageSize <= 0 || nRead != packageSize || !file.renameTo(new File(filePath))) {
    	        	file.delete();
    	        	return null;
    	        }
			} catch (MalformedURLException e) {
				Log.e(TAG, "downloadFileFromNet:" + e.toString());
				filePath = null;
			} catch (IOException e) {
				Log.e(TAG, "downloadFileFromNet:" + e.toString());
				filePath = null;
			}
			
			return filePath;
		}
    	
		/**
		 * Places a cover image in the package folder and returns just its file name, or null when
		 * it can't be placed.
		 */
		public String prepareCover(String coverUrlString, String path)
		{
			int slash = coverUrlString.lastIndexOf('/');
			
			String cover = coverUrlString.substring(slash+1);
			
			// Refuses a cover name that would resolve outside the package folder, such as "..".
			if (!isInsideDir(path, path + "/" + cover)) {
				return null;
			}
			
			// A cover bundled in the assets is copied without any network access; the result of
			// this copy is not checked.
			if (coverUrlString.startsWith("stickers/") && assetExists(coverUrlString)) {

				String coverFilePath = path + "/" + cover;
				copyAssetToFile(coverUrlString, coverFilePath);
			} else {
				String fullCoverPath;
				// A full HTTP URL is downloaded as given. A "stickers/" path missing from the
				// assets is fetched from the server's packages/stickers folder under the same file
				// name. Any other form gives null.
				if (coverUrlString.startsWith("http")) {
					String onlineCoverUrl = coverUrlString;
					Log.d(TAG, "download cover onlineCoverUrl = " + onlineCoverUrl);

					fullCoverPath = downloadFileFromNet(onlineCoverUrl, path);
				} else if (coverUrlString.startsWith("stickers/")) {
					int lastDot = cover.lastIndexOf('.');
					// The name without its extension is used only in the log message; the download
					// uses the full file name.
					String id = cover.substring(0, lastDot);
					String onlineCoverUrl = mServerAddress + "/packages/stickers/" + cover;
					Log.w(TAG, "cover not found under stickers, download cover from server:" + id);
					Log.d(TAG, "onlineCoverUrl = " + onlineCoverUrl);
					fullCoverPath = downloadFileFromNet(onlineCoverUrl, path);
				} else {
					return null;
				}
				if (fullCoverPath == null) {
					return null;
				}
			}
			
			return cover;
		}
		
		@SuppressLint("SimpleDateFormat")
		private String getCurrentTimeString() {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sDateFormat.format(new Date());
		}
		
		@SuppressLint("SimpleDateFormat")
		private String getCurrentDateString() {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			return sDateFormat.format(new Date());
		}
		
		/**
		 * Runs on the UI thread before doInBackground. The first time, it seeds packages.xml from
		 * the assets. Because the server list is also named packages.xml and is downloaded into
		 * this directory, later runs parse the most recently downloaded list.
		 */
		protected void onPreExecute() {
			mAssetManager = getAssets();
			mApplicationContext = getApplicationContext();  

			mStickersDir = getDir("stickers", Context.MODE_PRIVATE);
			mStickersDirPath = mStickersDir.getPath();
			
			String xmlPath = mStickersDirPath + "/packages.xml";
			File xmlFile = new File(xmlPath);
			if (!xmlFile.exists()) {
				copyAssetToFile("stickers/packages.xml", xmlPath);
			}
			mPackageListParser = new PackageListParser(xmlPath);
		}
		
		/**
		 * Turns a sequence number into a fixed-date timestamp counted back from midnight. For sn =
		 * 3661, 86400 − 3661 = 82739 s gives 22, 58 and 59, so the result ends "22:58:59". A
		 * larger sn gives an earlier time of day.
		 */
		private String snToSendTime(int sn) {
			int secondOfOneDay = 86400;
			int oneHour = 3600;
			int oneMinute = 60;
			String hour, minute, second;
			int hourInt, minuteInt, secondInt;
			int curSecond = secondOfOneDay - sn;
			hourInt = curSecond/oneHour;
			minuteInt = (curSecond - hourInt*oneHour)/oneMinute;
			secondInt = curSecond - hourInt*oneHour - minuteInt*oneMinute;
			if (hourInt < 10) {
				hour = "0" + String.valueOf(hourInt);
			} else {
				hour = String.valueOf(hourInt);
			}
			if (minuteInt < 10) {
				minute = "0" + String.valueOf(minuteInt);
			} else {
				minute = String.valueOf(minuteInt);
			}
			if (secondInt < 10) {
				second = "0" + String.valueOf(secondInt);
			} else {
				second = String.valueOf(secondInt);
			}
			return "2014-01-01" + " " + hour + ":" + minute + ":" + second;  
		}
		
		/**
		 * Goes through every package the parser yields and makes the folder and database row match
		 * it. Known packages are refreshed only when their release date is newer; anything else is
		 * rebuilt from an empty folder.
		 */
		@SuppressLint("SimpleDateFormat")
		private void parsePackageDescription(boolean versionMatch) {
			StickerPackage stickerPackage = mPackageListParser.getNext();
			while (stickerPackage != null) {
				int lastSlash = stickerPackage.url.lastIndexOf('/');
				int lastDot = stickerPackage.url.lastIndexOf('.');
				// The folder name is the text between the URL's last slash and last dot, so
				// "stickers/cat.zip" gives folder "cat".
				String packageFolderName =  stickerPackage.url.substring(lastSlash+1, lastDot);
				String path = mStickersDirPath + "/" + packageFolderName;
				// Entries whose folder would fall outside the stickers directory are skipped, and
				// parsing moves on to the next package.
				if (!isInsideDir(mStickersDirPath, path)) {
					Log.e(TAG, "parsePackageDescription: invalid package folder " + packageFolderName);
					stickerPackage = mPackageListParser.getNext();
					continue;
				}
				File packageFolder = new File(path);
				boolean bPackageExists = packageFolder.exists();
				
				StickerPackage stickerPackageInDB = StickerManager.getPackageFromDatabase(path);

				// Both the folder and the database row exist: the package counts as installed.
				if (bPackageExists && stickerPackageInDB != null) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					try
					{
						Date d1 = df.parse(stickerPackage.releaseDate);
						Date d2 = df.parse(stickerPackageInDB.releaseDate);
						// Only a release date strictly after the stored one triggers a refresh; an
						// equal or older date leaves the package as it is.
						if (d1.after(d2)) {
			    			String cover1 = prepareCover(stickerPackage.cover1url, path);
			    			// If the main cover can't be placed, the folder's files, the folder
			    			// and the database row are all removed.
			    			if (cover1 == null) {
			    				String[] children = packageFolder.list();  
				    			for (int i=0; i<children.length; i++) {  
				    				File file = new File(path+"/"+children[i]);
				    				if (file.exists()) {
				    					file.delete();
				    				}
				    			}  
				    			packageFolder.delete();

				    			StickerManager.removePackageFromDatabase(path);
			    			} else {
			    				stickerPackage.path = path;
								stickerPackage.cover1 = cover1;
								// The text "cover1" means reuse the first cover. A second cover
								// that fails also falls back to the first.
								if (stickerPackage.cover2url.equals("cover1")) {
									stickerPackage.cover2 = stickerPackage.cover1;
								} else {
									String cover2= prepareCover(stickerPackage.cover2url, path);
									if (cover2 == null) {
										stickerPackage.cover2 = stickerPackage.cover1;
									} else {
										stickerPackage.cover2 = cover2;
									}
								}
								String zipFileFromAsset = null;
								// Only packages whose URL points into the bundled assets are
								// unzipped here, and only those get a fresh install time.
								if (stickerPackage.url.startsWith("stickers")) {
									zipFileFromAsset = copyAssetToDir(stickerPackage.url, path);
									StickerManager.unzip(zipFileFromAsset, path);
									
									stickerPackage.installTime = getCurrentTimeString();
								} 
								
								boolean isNewPackage = false;
								// Only packages with a non-bundled cover can count as new. Dates
								// are compared as whole days since the epoch, from milliseconds
								// divided by 1000 and by 86400.
								if (!stickerPackage.cover1url.startsWith("stickers/")) {
									long curDate = 0, releaseDateLong = 0;
									SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
									try
									{
										Date d = new Date();
										if (d != null) {
											curDate = d.getTime() / 1000 / 86400;
										}
										Date rd = null;
										if (stickerPackage.releaseDate != null) {
											rd = df1.parse(stickerPackage.releaseDate);
										}
										if (rd != null) {
											releaseDateLong = rd.getTime() /1000 / 86400;
										}
										
										// A package is new when it was released 0 to 19 days ago.
										// Today at day 16100 and a release at day 16090 differ by
										// 10, so it counts as new; a release date in the future
										// does not.
										if (curDate != 0 && releaseDateLong != 0 && (curDate >= releaseDateLong) && (curDate - releaseDateLong < 20)) {
											isNewPackage = true;
										}
									} catch(ParseException e) {
										Log.e(TAG, "parsePackageDescription, e:"+e.toString());
									}
									
								}
								
								// New packages get today's cover date and the current time as send
								// time; others get a send time derived from their sequence number.
								if (isNewPackage) {
									stickerPackage.coverDate = getCurrentDateString();
									stickerPackage.sendTime = getCurrentTimeString();
								} else {
									stickerPackage.coverDate = null;
									stickerPackage.sendTime = snToSendTime(stickerPackage.sn);
								}
								
								// When the new tag turns on, the tag date and the current send
								// time are stamped. When it turns off, the date is cleared and the
								// send time goes back to its sequence-number value.
								if ((stickerPackageInDB.newTag == null || !stickerPackageInDB.newTag.equals("true")) && stickerPackage.newTag != null && stickerPackage.newTag.equals("true")) {
									stickerPackage.newTagDate = getCurrentDateString();
									stickerPackage.sendTime = getCurrentTimeString();
								} 
								if (stickerPackageInDB.newTag != null && stickerPackageInDB.newTag.equals("true") && (stickerPackage.newTag == null || !stickerPackage.newTag.equals("true"))) {
									stickerPackage.newTagDate = null;
									stickerPackage.sendTime = snToSendTime(stickerPackage.sn);
								}
								
		    					// Rewrites the existing row in place; stickers are not added again
		    					// on this path.
		    					StickerManager.updatePackageToDatabase(stickerPackage);
			    			}
						}
					} catch(ParseException e) {
						Log.e(TAG, "parsePackageDescription:" + e.toString());
					}
				} else {
	    			// Covers a brand-new package, or one that has a folder but no row (or a row
	    			// but no folder). Either way it starts from an empty folder.
	    			if (!bPackageExists) {
	    				packageFolder.mkdir();
	    			} else {
	    				String[] children = packageFolder.list();  
	        			for (int i=0; i<children.length; i++) {
	        				String fullFilePath = path+"/"+children[i];
	        				File file = new File(fullFilePath);
	        				if (file.exists()) {
	        					file.delete();
	        				}
	        			}
	    			}

	    			String cover1 = prepareCover(stickerPackage.cover1url, path);
	    			if (cover1 == null) {
	        			String[] children = packageFolder.list();  
	        			for (int i=0; i<children.length; i++) {  
	        				File file = new File(path+"/"+children[i]);
	        				if (file.exists()) {
	        					file.delete();
	        				}
	        			}  
	        			packageFolder.delete();
	        			
	        			StickerManager.removePackageFromDatabase(path);
	    			} else {
	    				stickerPackage.path = path;
						stickerPackage.cover1 = cover1;
						if (stickerPackage.cover2url.equals("cover1")) {
							stickerPackage.cover2 = stickerPackage.cover1;
						} else {
							String cover2= prepareCover(stickerPackage.cover2url, path);
							if (cover2 == null) {
								stickerPackage.cover2 = stickerPackage.cover1;
							} else {
								stickerPackage.cover2 = cover2;
							}
						}
						
						String zipFileFromAsset = null;
						if (stickerPackage.url.startsWith("stickers")) {
							zipFileFromAsset = copyAssetToDir(stickerPackage.url, path);
							StickerManager.unzip(zipFileFromAsset, path);
							
							stickerPackage.installTime = getCurrentTimeString();
						} 
						
						boolean isNewPackage = false;
						if (!stickerPackage.cover1url.startsWith("stickers/")) {
							long curDate = 0, releaseDateLong = 0;
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
							try
							{
								Date d = new Date();
								if (d != null) {
									curDate = d.getTime() / 1000 / 86400;
								}
								Date rd = null;
								if (stickerPackage.releaseDate != null) {
									rd = df.parse(stickerPackage.releaseDate);
								}
								if (rd != null) {
									releaseDateLong = rd.getTime() /1000 / 86400;
								}
								
								if (curDate != 0 && releaseDateLong != 0 && (curDate >= releaseDateLong) && (curDate - releaseDateLong < 20)) {
									isNewPackage = true;
								}
								
							} catch(ParseException e) {
								Log.e(TAG, "parsePackageDescription, e:"+e.toString());
							}
						}
						
						if (isNewPackage) {
							stickerPackage.coverDate = getCurrentDateString();
							stickerPackage.sendTime = getCurrentTimeString();
						} else {
							stickerPackage.coverDate = null;
							stickerPackage.sendTime = snToSendTime(stickerPackage.sn);
						}
						// The stored row may be missing here, so every access to it is
						// null-checked.
						if ((stickerPackageInDB == null || stickerPackageInDB.newTag == null || !stickerPackageInDB.newTag.equals("true")) && stickerPackage.newTag != null && stickerPackage.newTag.equals("true")) {
							stickerPackage.newTagDate = getCurrentDateString();
							stickerPackage.sendTime = getCurrentTimeString();
						} 
						if (stickerPackageInDB != null && stickerPackageInDB.newTag != null && stickerPackageInDB.newTag.equals("true") && (stickerPackage.newTag == null || !stickerPackage.newTag.equals("true"))) {
							stickerPackage.newTagDate = null;
							stickerPackage.sendTime = snToSendTime(stickerPackage.sn);
						}
						// Any old row is deleted before the package and its stickers are added
						// fresh.
						if (stickerPackageInDB != null) {
							StickerManager.removePackageFromDatabase(path);
						}
						StickerManager.addPackageToDatabase(stickerPackage);

						StickerManager.addStickersToDatabase(stickerPackage);
	    			}
				}
				stickerPackage = mPackageListParser.getNext();
			}			
		}
		
		/**
		 * Parses the local list first so bundled or previously downloaded packages are installed
		 * even without a network connection. The server list is then fetched only when the online
		 * parameters report a higher version.
		 */
		@Override
		protected String doInBackground(String... params) {
			parsePackageDescription(false);

			float localPackageDescriptionVersion = mPackageListParser.getListVersion(); // local version number
			// Stays at 1.0 when the online parameters can't be downloaded, so the server list is
			// then fetched only if the local version is below 1.0.
			float remotePackageDescriptionVersion = 1.0f ; // latest version number
			
			String strOnlineParametersXmlUrl = mServerAddress + "/online_parameters.xml";
			String strPackageDescriptionUrl = mServerAddress + "/packages.xml";

			// A successful download also loads OnlineParametersParser, whose values later drive
			// the update red dot and the rate-us target package.
			String localOnlineParametersXmlPath = downloadFileFromNet(strOnlineParametersXmlUrl, mStickersDirPath);
			
			// Online parameters
			if (localOnlineParametersXmlPath != null) {
				OnlineParametersParser.init(localOnlineParametersXmlPath);
				remotePackageDescriptionVersion = OnlineParametersParser.getPackageDescriptionVersion();
			}
			
			if (remotePackageDescriptionVersion > localPackageDescriptionVersion)
			{
				String localPackageDescriptionXmlPath = downloadFileFromNet(strPackageDescriptionUrl, mStickersDirPath);
				if (localPackageDescriptionXmlPath != null)
				{
					// The downloaded list replaces the parser, and a second pass applies it over
					// the packages installed by the first pass.
					mPackageListParser = new PackageListParser(localPackageDescriptionXmlPath);
					parsePackageDescription(true);
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		/**
		 * Runs on the UI thread after the online parameters may have loaded, so the settings tab
		 * can show the update red dot.
		 */
		protected void onPostExecute(String result) {
			updateTab();
		}

		protected void onCancelled() {

		}
	}
}
