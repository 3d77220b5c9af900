package com.quanero.instaemoji3;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {
	Context mContext;
	GridView mGridView;
	ImageAdapter mAdapter;
	ShareDialogListener mListener;
	/**
	 * Every resolved send activity, in package manager order.
	 */
	List<AppItem> mAppList;
	/**
	 * Ordered list the grid shows; built in onCreate before the adapter is attached.
	 */
	List<AppItem> mAppListSorted;
	List<AppItem> mAppListMore;
	
	/**
	 * Preferred share targets in display order. Matching is by substring on both names, and one
	 * package may appear twice with different activities, each placed separately.
	 */
	private AppItem mAppPackageNameList[] = {
		new AppItem("com.whatsapp", "com.whatsapp.ContactPicker"),
		new AppItem("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"),
		new AppItem("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"),
		new AppItem("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity"),
		new AppItem("com.facebook.orca", "com.facebook.messenger.activity.ShareLauncherActivity"),
		new AppItem("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"),
		new AppItem("com.instagram.android", "com.instagram.android.activity.MainTabActivity"),
		new AppItem("kik.android", "kik.android.chat.activity.KikPlatformLanding"),
		new AppItem("com.kakao.talk", "com.kakao.talk.activity.SplashActivity"),
		new AppItem("com.skype.rover", "com.skype.android.app.main.SplashActivity"),
		new AppItem("com.google.android.talk", "com.google.android.apps.babel.phone.ShareIntentActivity"),
		new AppItem("com.google.android.apps.plus", "com.google.android.apps.plus.phone.SignOnActivity"),
		new AppItem("com.google.android.email", "com.android.email.activity.ComposeActivityEmail")

	};

	public ShareDialog(Context context, ShareDialogListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PackageManager pm = mContext.getPackageManager();
		mAppList = new ArrayList<ShareDialog.AppItem>();
		mAppListSorted = new ArrayList<ShareDialog.AppItem>();
		Intent intentSend = new Intent(android.content.Intent.ACTION_SEND);
		intentSend.setType("image/*");
		List<ResolveInfo> appList = pm.queryIntentActivities(intentSend, 0);
		mAppList.clear();
		mAppListSorted.clear();
		int i, j;
		for(i = 0; i < appList.size(); i++) {
			AppItem app = new AppItem();
			ResolveInfo ri = appList.get(i);
			app.mDrawableIcon = ri.loadIcon(pm);
			app.mLabel = ri.loadLabel(pm).toString();
			app.mPackageName = ri.activityInfo.packageName;
			app.mActivityName = ri.activityInfo.name;
			mAppList.add(app);
			Log.d("ShareDialog", "package = " + app.mPackageName +
					", activity = " + app.mActivityName);
		}
		// For each preferred entry, takes the first installed activity whose package and activity
		// names contain the entry's names; an entry with no match adds nothing.
		for(j = 0; j < mAppPackageNameList.length; j++) {
			AppItem listedApp = mAppPackageNameList[j];
			for(i = 0; i < mAppList.size(); i++) {
				AppItem installedApp = mAppList.get(i);
				if(installedApp.mPackageName.contains(listedApp.mPackageName)
						&&
						installedApp.mActivityName.contains(listedApp.mActivityName)) {
					mAppListSorted.add(installedApp);
					break;
				}
			}
		}
		// Appends every installed activity not already placed. Placed items come from mAppList
		// itself, so each matches its own names and is not added twice; j reaching the list size
		// means no match was found.
		for(i = 0; i < mAppList.size(); i++) {
			AppItem installedApp = mAppList.get(i);
			for(j = 0; j <mAppListSorted.size(); j++) {
				AppItem listedApp = mAppListSorted.get(j);
				if(installedApp.mPackageName.contains(listedApp.mPackageName)
						&&
						installedApp.mActivityName.contains(listedApp.mActivityName)) {
					break;
				}
			}
			if(j == mAppListSorted.size()) {
				mAppListSorted.add(installedApp);
			}
		}
		// The layout is set only after the ordered list exists, since the adapter reads that list
		// for its count and its views.
		setContentView(R.layout.dialog_share);
		setTitle(R.string.share_to);
		mGridView = (GridView)findViewById(R.id.gridViewShare);
		mAdapter = new ImageAdapter(mContext);
		mGridView.setAdapter(mAdapter);
	}
	
	/**
	 * Carries the names of the app a grid cell shows; it is set as the cell's tag for the click
	 * handler.
	 */
	public class ShareDialogViewHolder {
		String mPackageName;
		String mActivityName;
	}
	
	public class AppItem {
		Drawable mDrawableIcon;
		String mLabel;
		String mPackageName;
		String mActivityName;
		
		/**
		 * Builds a preferred-table entry with names only, no icon or label.
		 */
		AppItem(String packageName, String activityName) {
			mDrawableIcon = null;
			mLabel = null;
			mPackageName = packageName;
			mActivityName = activityName;
		}
		
		AppItem() {
			mDrawableIcon = null;
			mLabel = null;
			mPackageName = null;
			mActivityName = null;
		}
	}
	
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return mAppListSorted.size();
		}

		/**
		 * Returns the position rather than an AppItem; clicks use the view tag instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view is reused, but its tag and click listener are replaced below, so a
			// click always reports the app now at this position.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.dialog_share_grid_item, null);

			}
			AppItem app = mAppListSorted.get(position);
			ImageView imageView = (ImageView) view.findViewById(R.id.DialogShare_GridItem_Image);
			TextView textView = (TextView) view.findViewById(R.id.DialogShare_GridItem_Text);
			imageView.setImageDrawable(app.mDrawableIcon);
			textView.setText(app.mLabel);
			ShareDialogViewHolder viewHolder = new ShareDialogViewHolder();
			viewHolder.mPackageName = app.mPackageName;
			viewHolder.mActivityName = app.mActivityName;
			view.setTag(viewHolder);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the names from the tag at click time, then dismisses the dialog after
					// the listener has run.
					ShareDialogViewHolder vh = (ShareDialogViewHolder)v.getTag();
					mListener.onItemSelected(vh.mPackageName, vh.mActivityName);
					dismiss();
				}
			});
			return view;
		}
	}
}
