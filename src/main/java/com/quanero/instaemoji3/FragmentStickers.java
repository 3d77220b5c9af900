/*
 * Shows one set of stickers (a package, the favorites or the recent history) in a grid, with a
 * large preview of the selected sticker and buttons to share it or toggle it as a favorite.
 * onCreateView picks the list from the "arguments" string, appends four empty footer cells and
 * binds the adapter. Grid taps set mSelectedStickerPosition and call updateGifView, which keeps
 * the selection on a real sticker and draws the preview. The share and favorite handlers read the
 * same list and position. Each completed share goes through onShareDone, whose persisted share
 * count onResume uses to decide when to show a rate prompt.
 */
package com.quanero.instaemoji3;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class FragmentStickers extends Fragment{
	final static String TAG = "FragmentStickers";
	
	GridView mGridView;
	GridViewAdapter mGridAdapter;
	ArrayList<Sticker> mGridData;
	MainActivity mActivity;
	/**
	 * The four placeholder stickers with null packagePath that sit after the real ones; the checks
	 * "size <= 4" (no real sticker) and "size - 5" (last real index) depend on there being exactly
	 * four.
	 */
	Sticker[] mFooterSticker;
	/**
	 * Preview bitmap for non-gif stickers, kept so it can be recycled before the next one is
	 * loaded.
	 */
	Bitmap mGifViewBitmap;
	StickerPackage mStickerPackage;
	/**
	 * Index into mGridData of the previewed sticker; grid taps set it, updateGifView clamps it,
	 * and the share and favorite handlers read it.
	 */
	int mSelectedStickerPosition;
	String mStickerPackagePath;
	String mStickerPackageName;
	String mStickerPackageNameCN;
	String mStickerPackageDesigner1;
	String mStickerPackageDesigner2;
	String mStickerPackageDesigner1Web;
	String mStickerPackageDesigner2Web;
	TextView mImageSend;
	TextView mImageFavorite;
	TextView mTextCopyRight;
	View mFooterView;
	GifView mGifView;
	AdView adView;
	/**
	 * While false the share handler runs; if true, a share tap does nothing, because the whole
	 * handler body sits inside the !ENABLE_WECHAT_SDK branch.
	 */
	boolean ENABLE_WECHAT_SDK = false;
	
	/*
	 * Create a transaction id from the given type and the current time.
	 */
	private String buildTransaction(final String type) {
		// Appends the current millisecond time to the type, so "img" at time 12345 gives
		// "img12345"; a null type gives just the digits.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
	}

	/**
	 * Wraps the fragment's sticker list; data is public so the favorite handler can swap in a
	 * reloaded list before calling notifyDataSetChanged.
	 */
	public class GridViewAdapter extends BaseAdapter {
        public ArrayList<Sticker> data;
        private Context context;

        public GridViewAdapter(ArrayList<Sticker> data, Context context) {
            this.data = data;
            this.context = context;
        }

        @Override
        public int getCount() {
            return data.size();
        }
        
        @Override
        public Object getItem(int position) {
        	return data.get(position) ;
        }
     
        @Override
        public long getItemId(int position) {
        	return position;
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = null;
        	ViewHolder holder;
                 
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.emoticons_grid_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) row.findViewById(R.id.Emoticons_GridItem_Image);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
     
            // Set the image to the ImageView
            Sticker sticker = data.get(position);
            // A reused row still holds the bitmap it showed last; it is recycled here so each row
            // keeps at most one thumbnail, and the isRecycled check stops a second recycle after a
            // footer cell left the old reference in place.
            if(holder.bitmap != null && !holder.bitmap.isRecycled()) {
            	holder.bitmap.recycle();
            }
            // A null packagePath marks one of the footer placeholders.
            if(sticker.packagePath != null) {
	            holder.bitmap = StickerManager.getThumbnailBitmap(sticker, 60, false);
	            holder.image.setImageBitmap(holder.bitmap);
	            // The position goes into the view tag so the click listener reads the row's
	            // current position rather than one captured when the row was first built.
	            holder.position = position;
	            row.setTag(holder);
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						mSelectedStickerPosition = holder.position;
						updateGifView();
	            	}
	            });
            }else{
            	// Footer placeholder cells are not selectable
            	holder.image.setImageResource(R.drawable.ic_footer);
            	holder.position = position;
            	row.setTag(holder);
				// The empty listener replaces any listener left over from when this reused row
				// showed a real sticker, so footer cells do nothing when tapped.
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
	            });
            }
     
            return row;
        }
     
        class ViewHolder {
            ImageView image;
            String thumbnailPath;
            String stickerPath;
            int position;
            /**
             * The thumbnail currently shown in this row, kept for the recycle step in getView.
             */
            Bitmap bitmap;
        }
    }
	
	private OnClickListener mTextCopyRightOnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setData(Uri.parse(mStickerPackageDesigner1Web));
			intent.setAction(Intent.ACTION_VIEW);
			mActivity.startActivity(intent); //Start web browser
		}
	};
	
	private OnClickListener mImageFavoriteOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Four or fewer entries means the list holds only footer placeholders and there is no
			// sticker to toggle.
			if(mGridData == null || mGridData.size() <= 4)
				return;
			Sticker sticker = mGridData.get(mSelectedStickerPosition);
			sticker.isFavorite = !(sticker.isFavorite);
			if(sticker.isFavorite){
				// The time is stored as a "yyyy-MM-dd HH:mm:ss" string and cleared on unfavorite;
				// the change is then written to the database.
				sticker.favoriteTime = getCurrentTimeString();
			}else{
				sticker.favoriteTime = null;
			}
			StickerManager.updateStickerToDataBase(sticker);
			// Takes the last path segment, so "a/b/cats" gives "cats"; a path without '/' gives
			// index -1 and the whole string.
			int index = sticker.packagePath.lastIndexOf('/');
			String packageName = sticker.packagePath.substring(index + 1);
			Drawable topIcon = null;
			if(sticker.isFavorite){
				// The label and icon show the action the next tap will take, so a sticker that was
				// just favorited offers "unfavorite".
				topIcon = getResources().getDrawable(R.drawable.ic_action_unfavorite);
				mImageFavorite.setText(R.string.unfavorite);
				Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-XXXXXXXX-X");
				// Create the button press event.
				Map<String,String> buttonEvent =
					    MapBuilder.createEvent("favorite",     // Event category (required).
					                           packageName + "/" + sticker.fileName,  // Event action (required).
					                           "favorite " + packageName,   // Event label.
					                           null)            // Event value (a long)
					    .build();
				// Send the button press.
				tracker.send(buttonEvent);
			}else{
				topIcon = getResources().getDrawable(R.drawable.ic_action_favorite);
				mImageFavorite.setText(R.string.favorite);
				Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-XXXXXXXX-X");
				// Create the button press event.
				Map<String,String> buttonEvent =
					    MapBuilder.createEvent("unfavorite",     // Event category (required).
					                           packageName + "/" + sticker.fileName,  // Event action (required).
					                           "unfavorite " + packageName,   // Event label.
					                           null)            // Event value (a long)
					    .build();
				// Send the button press.
				tracker.send(buttonEvent);
			}
			mImageFavorite.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
			
			// In the favorites view an unfavorited sticker must disappear, so the list is
			// reloaded, the same footer objects are re-appended, and updateGifView re-clamps a
			// selection that may now point past the last real sticker.
			if(mStickerPackagePath.equals("favorites")){
				mGridData = StickerManager.getFavoriteStickers();
				for(int i = 0; i < mFooterSticker.length; i++){
					mGridData.add(mFooterSticker[i]);
		        }
				mGridAdapter.data = mGridData;
				mGridAdapter.notifyDataSetChanged();
				updateGifView();
			}
		}
	};
	
	private OnClickListener mImageSendOnClickListener = new OnClickListener() {
		// Builds the path packagePath/fileName and asks StickerManager for a share file, prepared
		// according to isWhatsapp; returns null when that fails so callers abandon the share.
		private Intent prepareShareIntent(Sticker sticker, boolean isWhatsapp) {
			String mediumPath = sticker.packagePath + "/" + sticker.fileName;
			ShareFile shareFile = StickerManager.prepareShareFile4(mediumPath, isWhatsapp);
			if (shareFile == null) {
				return null;
			}
			
			File file = new File(shareFile.path);
			// The file is private; the receiving app reads it through the file provider.
			Uri uri = FileProvider.getUriForFile(mActivity, "com.quanero.instaemoji3.fileprovider", file);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// Without this grant the receiving app could not read the content URI.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return shareIntent;
		}
		
		@Override
		public void onClick(View v) {
			if(mGridData == null || mGridData.size() <= 4)
				return;
			// Final so the dialog callback below can use it.
			final Sticker sticker = mGridData.get(mSelectedStickerPosition);
			if(!ENABLE_WECHAT_SDK){
				if (mActivity.isLaunchedByFloatWindow()) {
					Log.i(TAG, "float window caller: " + mActivity.getFloatWindowCaller());
					String floatWindowCaller = mActivity.getFloatWindowCaller();
					// True for two specific caller packages, which changes how prepareShareFile4
					// prepares the file.
					boolean isWhatsapp = (floatWindowCaller.equals("com.whatsapp") || 
							floatWindowCaller.equals("com.google.android.talk"));
					Intent shareIntent = prepareShareIntent(sticker, isWhatsapp);
					if (shareIntent == null) {
						return;
					}
					// Restricting the intent to the caller's package makes startActivity throw
					// ActivityNotFoundException when that app cannot take it, which is logged as
					// share_fail and offers the other apps in a chooser.
					shareIntent.setPackage(mActivity.getFloatWindowCaller());

					try {
						startActivity(shareIntent);
		            } catch (ActivityNotFoundException ex) {
		            	// Clearing the package lets the chooser list every app that accepts the
		            	// intent.
		            	shareIntent.setPackage(null);
		            	startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
		            	Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-XXXXXXXX-X");
						// Create the button press event.
						Map<String,String> buttonEvent =
							    MapBuilder.createEvent("exception",     // Event category (required).
							                           "share_fail",  // Event action (required).
							                           floatWindowCaller == null ? "null" : floatWindowCaller,   // Event label.
							                           null)            // Event value (a long)
							    .build();
						// Send the button press.
						tracker.send(buttonEvent);
		            }
					// Runs after the direct share or the chooser, and the activity then closes so
					// the user returns to the calling app.
					onShareDone(sticker, floatWindowCaller);
					// Closes the activity so the user returns to the app that opened the float
					// window.
					mActivity.finish();
				}else{
					// Outside the float-window case the app's own dialog lists targets; the chosen
					// package and class name one exact activity, and onShareDone runs only if
					// startActivity returns without throwing.
					ShareDialog dlg = new ShareDialog(mActivity, new ShareDialogListener(){
						@Override
						public void onItemSelected(String packageName,
								String className) {
							boolean isWhatsapp = (packageName.equals("com.whatsapp") || 
									packageName.equals("com.google.android.talk"));
							Intent shareIntent = prepareShareIntent(sticker, isWhatsapp);
							if (shareIntent == null) {
								return;
							}
							shareIntent.setClassName(packageName, className);
							startActivity(shareIntent);
							onShareDone(sticker, packageName);
						}
					});
					dlg.show();
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_stickers, container, false);
		Bundle bundle = this.getArguments();
		// "arguments" holds either "favorites", "recents" or a package path; the fragment must be
		// created with an arguments bundle, or this line throws.
		mStickerPackagePath = bundle.getString("arguments");
		mStickerPackageName = bundle.getString("name");
		mStickerPackageNameCN = bundle.getString("name_cn");
		mActivity = (MainActivity) this.getActivity();
		
		mGifView = (GifView) fragmentView.findViewById(R.id.StickerPreview);
		
		mGridView = (GridView) fragmentView.findViewById(R.id.StickerGrid);
		mImageSend = (TextView) fragmentView.findViewById(R.id.FragmentStickers_Image_Share);
		mImageFavorite = (TextView) fragmentView.findViewById(R.id.FragmentStickers_Image_Favorite);
		mTextCopyRight = (TextView) fragmentView.findViewById(R.id.FragmentStickers_CopyRight);
		
		// Each new view starts on the first cell.
		mSelectedStickerPosition = 0;
		if(mStickerPackagePath.equals("favorites")){
			mGridData = StickerManager.getFavoriteStickers();
			mStickerPackageDesigner1 = null;
			mStickerPackageDesigner2 = null;
			mStickerPackageDesigner1Web = null;
			mStickerPackageDesigner2Web = null;
		}else if(mStickerPackagePath.equals("recents")){
			mGridData = StickerManager.getStickersFromHistory();
			mStickerPackageDesigner1 = null;
			mStickerPackageDesigner2 = null;
			mStickerPackageDesigner1Web = null;
			mStickerPackageDesigner2Web = null;
		}else{
			mGridData = StickerManager.getStickersOfPackage(mStickerPackagePath);
			mStickerPackage = StickerManager.getPackageFromDatabase(mStickerPackagePath);
			mStickerPackageDesigner1 = mStickerPackage.designer1;
			mStickerPackageDesigner2 = mStickerPackage.designer2;
			mStickerPackageDesigner1Web = mStickerPackage.designer1_web;
			mStickerPackageDesigner2Web = mStickerPackage.designer2_web;
		}
		
		// Append empty footer cells to the end of the grid
		mFooterSticker = new Sticker[4];
		for(int i = 0; i < mFooterSticker.length; i++){
			// The same four objects stay in mFooterSticker so the favorite handler can re-append
			// them after reloading the list.
			mFooterSticker[i] = new Sticker();
			mFooterSticker[i].packagePath = null;
			mFooterSticker[i].fileName = null;
			mGridData.add(mFooterSticker[i]);
        }
 
        // The adapter is given the mGridData list object itself.
        mGridAdapter = new GridViewAdapter(mGridData, mActivity);
        mGridView.setAdapter(mGridAdapter);
		
		mImageSend.setOnClickListener(mImageSendOnClickListener);
		// Tapping the preview shares the sticker too.
		mGifView.setOnClickListener(mImageSendOnClickListener);
		mImageFavorite.setOnClickListener(mImageFavoriteOnClickListener);
		mTextCopyRight.setOnClickListener(mTextCopyRightOnClickListener);
		
		if(mStickerPackageDesigner1 != null && !mStickerPackageDesigner1.equals("")){
			mTextCopyRight.setText("Copyright © " + mStickerPackageDesigner1);
			mTextCopyRight.setVisibility(View.VISIBLE);
		}else{
			mTextCopyRight.setVisibility(View.GONE);
		}

		// Shows the preview for position 0, or hides the buttons when the list has only footer
		// cells.
		updateGifView();
		return fragmentView;
	}
	
	/**
	 * Reads size bytes from offset position; size -1 means the whole file. Returns null for a null
	 * path, a missing file, a negative offset or a non-positive size, and also when the range runs
	 * past the end: with a 100-byte file, offset 90 and size 20 ends at 110 > 100 and give null.
	 * An empty file with size -1 gets size 0 and also gives null.
	 */
	public byte[] readFromFile(String sourceFile, int position, int size) {  
        byte[] b = null;  
        if(sourceFile != null){
        	File file = new File(sourceFile);
            if(!file.exists())
            {
            	Log.i(TAG, "readFromFile: file not found");
            	return b;
            }
            
            if(size == -1){
            	size = (int) file.length();
            }
            Log.d(TAG, "readFromFile : offset = " + position + " len = " + size + " offset + len = " + (position+size));
            if(position < 0) {
            	Log.e(TAG, "readFromFile invalid offset:" + position);
            	return b;
            }else if(size <= 0) { 
            	Log.e(TAG, "readFromFile invalid len:" + size);
            	return b;
            }else if(position + size > (int)file.length()) { 
            	Log.e(TAG, "readFromFile invalid file len:" + file.length());
            	return b;
            }
            try {
            	RandomAccessFile in = new RandomAccessFile(sourceFile, "r");
                b = new byte[size];
                in.seek(position);
                // readFully throws if the file ends before the buffer is filled, which lands in
                // the catch below.
                in.readFully(b);
                in.close();
            } catch (Exception e) {
                Log.e(TAG, "readFromFile : errMsg = " + e.getMessage());
            	e.printStackTrace();
            }
        }
        return b;
    }
	
	/**
	 * Records a finished share: two analytics events (sticker and target app), one more on the
	 * persisted share count that onResume reads, and the send time on the sticker and on its
	 * package.
	 */
	private void onShareDone(Sticker sticker, String targetPackage){
		int index = sticker.packagePath.lastIndexOf('/');
		String packageName = sticker.packagePath.substring(index + 1);
		Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-XXXXXXXX-X");
		// Create the button press event.
		Map<String,String> buttonEvent =
			    MapBuilder.createEvent("share",     // Event category (required).
			                           packageName + "/" + sticker.fileName,  // Event action (required).
			                           "share " + packageName,   // Event label.
			                           null)            // Event value (a long)
			    .build();
		// Send the share.
		tracker.send(buttonEvent);
		Map<String,String> appEvent =
			    MapBuilder.createEvent("share_app",     // Event category (required).
			                           targetPackage,  // Event action (required).
			                           null,   // Event label.
			                           null)            // Event value (a long)
			    .build();
		// Send the share.
		tracker.send(appEvent);
		// commit writes synchronously, so the new count is stored before onResume can next read
		// it.
		SharedPreferences pref = mActivity.getSharedPreferences("analytics", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		int shareCount = pref.getInt("share_count", 0);
		shareCount++;
		prefEditor.putInt("share_count", shareCount);
		prefEditor.commit();
		sticker.sendTime = getCurrentTimeString();
	    StickerManager.updateStickerToDataBase(sticker);
	    // The package is looked up from the sticker's own packagePath, so a share from favorites
	    // or recents updates the sticker's real package.
	    StickerPackage stickerPackage = StickerManager.getPackageFromDatabase(sticker.packagePath);
	    stickerPackage.sendTime = sticker.sendTime;
	    StickerManager.updatePackageToDatabase(stickerPackage);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	private void updateGifView(){
		// Only footer cells: the preview is cleared and both buttons are hidden instead of showing
		// a placeholder.
		if(mGridData == null || mGridData.size() <= 4){
			if (mGifView != null){
				mGifView.setImageBitmap(null);
			}
			
			if (mImageFavorite != null){
				mImageFavorite.setVisibility(View.INVISIBLE);
			}
			
			if (mImageSend != null){
				mImageSend.setVisibility(View.INVISIBLE);
			}
			return;
		}
		mImageFavorite.setVisibility(View.VISIBLE);
		mImageSend.setVisibility(View.VISIBLE);
		// Keep the selection off the footer cells
		if(mSelectedStickerPosition >= mGridData.size() - 4){
			mSelectedStickerPosition = mGridData.size() - 5;
		}
		Sticker selectedSticker = mGridData.get(mSelectedStickerPosition);
		// The test is case-sensitive. GIF bytes go to the GifView as a looping animation; other
		// files pause the animation and show a thumbnail with size argument 120, after recycling
		// the previous one.
		if(selectedSticker.fileName.endsWith(".gif")){
			byte[] stickerbytes = StickerManager.readStickerFile(selectedSticker);
			if(stickerbytes != null)
			{
				mGifView.setGifImage(stickerbytes);
				mGifView.setLoopAnimation();
			}
		}else{
			mGifView.pauseGifAnimation();
			if(mGifViewBitmap != null && !mGifViewBitmap.isRecycled()){
				mGifViewBitmap.recycle();
			}
			mGifViewBitmap = StickerManager.getThumbnailBitmap(selectedSticker, 120, false);
			if(mGifViewBitmap != null)
				mGifView.setImageBitmap(mGifViewBitmap);
		}
		
		Drawable topIcon = null;
		// Same rule as the favorite handler: the label offers the opposite of the current state.
		if(selectedSticker.isFavorite){
			topIcon = getResources().getDrawable(R.drawable.ic_action_unfavorite);
			mImageFavorite.setText(R.string.unfavorite);
		}else{
			topIcon = getResources().getDrawable(R.drawable.ic_action_favorite);
			mImageFavorite.setText(R.string.favorite);
		}
		mImageFavorite.setCompoundDrawablesWithIntrinsicBounds(null, topIcon, null, null);
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getCurrentTimeString(){
		// A new formatter each call, using the default time zone, gives strings such as
		// "2000-01-31 13:05:09".
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sDateFormat.format(new java.util.Date());
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    if(mGifView != null){
	    	mGifView.destroy();
	    }
	    // Empties the grid data and refreshes the adapter once the view is gone.
	    mGridData.clear();
	    mGridAdapter.data.clear();
	    mGridAdapter.notifyDataSetChanged();
	    if (adView != null)
			adView.destroy();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void onResume() {
	    super.onResume();
		SharedPreferences pref = mActivity.getSharedPreferences("analytics", Context.MODE_PRIVATE);
		int shareCount = pref.getInt("share_count", 0);
		int dialogCount = pref.getInt("rate_dialog_count", 0);
		boolean hasReviewedOnGooglePlay = pref.getBoolean("has_reviewed", false);
		// The prompt needs (dialogCount + 1) * 5 shares, so 5 shares with no prompts counted and
		// 10 after one; it never appears once "has_reviewed" is true.
		if (!hasReviewedOnGooglePlay && shareCount >= (dialogCount + 1) * 5)
		{
			// Rotate between three rate-us messages every five shares
			int remainder = (shareCount - ((shareCount - 1) / 15) * 15) / 5;
			switch (remainder)
			{
			case 1:
				mActivity.showRateUsDialog(R.string.please_rate1);
				break;
			case 2:
				mActivity.showRateUsDialog(R.string.please_rate2);
				break;
			default:
				mActivity.showRateUsDialog(R.string.please_rate3);
			}
		}
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	}	
}
