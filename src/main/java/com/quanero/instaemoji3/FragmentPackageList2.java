/*
 * Lists sticker packages from the sticker provider, lets the user download or remove each one, and
 * opens a package when it is installed. Loader 0 queries the provider sorted by send_time, and
 * onLoadFinished swaps the cursor into PackageListCursorAdapter. Its bindView gives each row one
 * of three states: bundled (url starts with "stickers"), installed, or not installed, which also
 * shows any running download found in the activity's download task manager under the package path.
 * A download click starts a DownloadTask that streams the archive into the package directory;
 * onPostExecute then unzips it, stamps the install time, writes the database, unregisters the task
 * and restarts the loader. A content observer, registered in onCreateView and removed in
 * onDestroyView, also restarts the loader on any provider change.
 */
package com.quanero.instaemoji3;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class FragmentPackageList2 extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String TAG = "FragmentPackageList";
	
    public static final int MSG_DB_DATA_ADD = 1;
    public static final int MSG_DB_DATA_UPDATE = 2;
    private static final String[] PROJECTION = new String[] {
        "_id",
        "path",
        "name",
        "name_CN",
        "cover1",
        "install_time",
        "url"
    };

	AdView adView;

	// cached image
	private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Wraps the bitmap in a SoftReference, so the garbage collector may reclaim it under memory
	 * pressure; a second put with the same key replaces the earlier entry.
	 */
	public void addBitmapToCache(String key, Bitmap value){		
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(value);
        imageCache.put(key, softBitmap); 
	}  
	/**
	 * Returns null both when the key was never added and when its bitmap has already been
	 * reclaimed, so a caller must be ready to decode the image again.
	 */
	public Bitmap getBitmapFromCache(String key){		
		SoftReference<Bitmap> softBitmap = imageCache.get(key);
	    if(softBitmap == null){
	    	return null;
	    } else {
	    	return softBitmap.get();
	    }
	}
	
	// the main activity
	MainActivity mActivity;
	
    PackageDatabaseObserver mPackageDatabaseObserver = null;
    PackageListCursorAdapter mAdapter;
    private ListView mList;
    
    /**
     * The observer is built once with a Handler on the calling thread, so onChange runs there;
     * passing true makes changes to any URI below CONTENT_URI trigger it. mActivity must already
     * be set.
     */
    private void registerPackageDatabaseObserver()
    {
    	if(mPackageDatabaseObserver == null){
    		mPackageDatabaseObserver = new PackageDatabaseObserver(new Handler());
    	}
    	
    	mActivity.getContentResolver().registerContentObserver(StickerPackagesProvider.CONTENT_URI, true, mPackageDatabaseObserver);
    }
    
    /**
     * The observer object is kept after unregistering, so the next registerPackageDatabaseObserver
     * call reuses it.
     */
    private void unRegisterPackageDatabaseObserver()
    {
    	if(mPackageDatabaseObserver != null){
    		mActivity.getContentResolver().unregisterContentObserver(mPackageDatabaseObserver);
    	}
    }
    
    /**
     * Returns the first visible row index, which is the value setPosition expects back.
     */
    public int getPosition()
    {
    	int position = mList.getFirstVisiblePosition();
    	Log.d(TAG, "list position:"  + position);
    	
    	return position;
    }
    public void setPosition(int position)
    {
    	mList.smoothScrollToPosition(position);
    }
    
    /**
     * Set as the tag of each row's download button, so the click listeners reach that row's
     * package, progress bar and button without touching the cursor.
     */
    private class ViewHolder
    {
    	ProgressBar progressBar;
    	StickerPackage stickerPackage;
    	TextView downloadView;
    }
	public class PackageListCursorAdapter extends CursorAdapter
	{  
	    private LayoutInflater mInflater;  
	    
	    public PackageListCursorAdapter(Context context, Cursor c)
	    {  
	        super(context, c);  
	        mInflater = LayoutInflater.from(context);  
	    } 
	    
	    /**
	     * Any IOException, including a missing asset, yields false; the stream is opened only to
	     * test for the asset and is closed at once.
	     */
	    private boolean assetExists(String name)
	    {
	    	boolean result = true; 
	    	
	    	try {
	    		InputStream stream = mActivity.getAssets().open(name);
				stream.close();
			} catch (FileNotFoundException e) {
				result = false;
			} catch (IOException e) {
				result = false;
			}
	    	
	    	return result;
	    }
	    /**
	     * Replaces any existing target file and copies in 1024-byte chunks; IO errors are printed
	     * and swallowed, so the caller gets no signal of failure.
	     */
	    private void copyAssetToFile(String fromPath, String toPath)
	    {
	    	try {
	    		File file = new File(toPath);		
	    		if (file.exists()) file.delete();
	    		file.createNewFile();
	    		
	    		FileOutputStream outputStream = new FileOutputStream(toPath);
	    		InputStream inputStream = mActivity.getAssets().open(fromPath);
	    		
	    		byte[] buf = new byte[1024];
	    		int count = -1;
	    		while( (count=inputStream.read(buf)) != -1 ) {
	    			outputStream.write(buf, 0, count);  
	    		}  
	    		
    			outputStream.flush();
    			outputStream.close();  
    			inputStream.close();  
    		} catch (IOException ex) {  
    			ex.printStackTrace();  
    		}    	
	    }
	    @SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
		@Override  
	    public void bindView(View view, Context context, Cursor cursor)
	    {  
	    	// Rows are recycled, so every visible property (color, button, listener, tag, badge)
	    	// is set again on each bind rather than relying on the row's previous state.
	    	final TextView tvTitle = (TextView) view.findViewById(R.id.ListItemTitle);
	    	ImageView ivCover = (ImageView) view.findViewById(R.id.ListItemImageCover);
	    	final ProgressBar pbDownloading = (ProgressBar) view.findViewById(R.id.ListItemDownloadProgress);
	    	final TextView tvDownload = (TextView) view.findViewById(R.id.ListItemDownload);
	    	TextView tvPackageSize = (TextView) view.findViewById(R.id.ListItemPackageSize);
	    	
	    	// prepare the ViewHolder
	    	ViewHolder holder = new ViewHolder();
	    	holder.progressBar = pbDownloading;
	    	holder.downloadView = tvDownload;	    	

	    	// get package from cursor
	    	StickerPackage stickerPackage = StickerManager.getPackageFromCursor(cursor);
	    	holder.stickerPackage = stickerPackage;
	    	
	    	// prepare text for package title
	    	String title = "";
	    	// Only the "zh" language code selects name_cn; every other locale shows name.
	    	if(Locale.getDefault().getLanguage().equals("zh")){
	    		title = stickerPackage.name_cn;
	    	} else {
	    		title = stickerPackage.name;
	    	}

	    	// load the cover image
	    	Bitmap bm = BitmapFactory.decodeFile(stickerPackage.path + "/" + stickerPackage.cover1);
	    	// The cover is decoded from the package directory on every bind; decodeFile returns
	    	// null when the file is absent, which clears the image.
	    	ivCover.setImageBitmap(bm);
	    	// set the texts
	    	tvTitle.setText(title);
	 
	    	tvPackageSize.setText(stickerPackage.size);
	    	
	    	// set the title text color
	    	if(stickerPackage.url.startsWith("stickers")){
	    		// Bundled packages are black; an installTime of null or the literal text "null",
	    		// in any case, counts as not installed and is shown gray.
	    		tvTitle.setTextColor(getActivity().getResources().getColor(R.color.text_black));
	    	}
	    	else if(stickerPackage.installTime == null || stickerPackage.installTime.toLowerCase().equals("null")){
	    		tvTitle.setTextColor(getActivity().getResources().getColor(R.color.text_gray));
	    	} else {
	    		tvTitle.setTextColor(getActivity().getResources().getColor(R.color.text_black));
	    	}
		    	
	    	// set download view
	    	if(stickerPackage.url.startsWith("stickers")){
	    		// Bundled packages come with the app, so they get neither a download nor a remove
	    		// action.
	    		tvDownload.setVisibility(View.INVISIBLE);
	    		pbDownloading.setVisibility(View.INVISIBLE);
	    	}
	    	else if(stickerPackage.installTime != null
		    		&& !stickerPackage.installTime.toLowerCase().equals("null"))
			{
	    		// An installed package gets the remove button, wired to
	    		// mDeleteViewOnClickListener.
	    		final Drawable deleteIcon = getActivity().getResources().getDrawable(R.drawable.ic_delete_gray);
	    		
		    	// "REMOVE" button
	    		tvDownload.setText(R.string.remove);
	    		tvDownload.setBackgroundResource(R.color.button_delete_background);
	    		tvDownload.setOnClickListener(mDeleteViewOnClickListener);
	    		tvDownload.setCompoundDrawablesWithIntrinsicBounds(deleteIcon, null, null, null);
	    		tvDownload.setVisibility(View.VISIBLE);
	    		
	    		// progress bar invisible
				pbDownloading.setVisibility(View.INVISIBLE);
				
				tvDownload.setTag(holder);
			}
			else {
				// Tasks are keyed by package path, the same key mDownloadViewOnClickListener
				// registers them under.
				final DownloadTask task = mActivity.mDownloadTaskManager.getDownloadTask(stickerPackage.path);
				
				// if is downloading
				if(task != null)
				{
					// Points the running task at this recycled row's progress bar, so its later
					// onProgressUpdate calls draw in the row now showing this package.
					task.bindView(pbDownloading);

					tvDownload.setVisibility(View.INVISIBLE);
					pbDownloading.setVisibility(View.VISIBLE);
					pbDownloading.setProgress(task.getTotalBytesRead());
					pbDownloading.setMax(task.getPackageSize());
				} else {
					final Drawable downloadIcon = getActivity().getResources().getDrawable(R.drawable.ic_download_gray);
					
					// download button to downloading
					tvDownload.setText(R.string.download);
					tvDownload.setOnClickListener(mDownloadViewOnClickListener);
					tvDownload.setBackgroundResource(R.color.button_download_background);
					tvDownload.setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);
					tvDownload.setVisibility(View.VISIBLE);
					
					// progress bar invisible
					pbDownloading.setVisibility(View.INVISIBLE);
				}
				
				tvDownload.setTag(holder);
			}
			
			// The date fields are parsed as yyyy-MM-dd and then reduced to whole days since the
			// epoch, so the comparisons below count calendar days.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
			try {
				
				Date now = new Date();
				
				Date coverDate = null;
				Date newTagDate = null;
				Date releaseDate = null;
				
				long nowTimes = 0;
				long coverDateTimes = 0;
				long newTagTimes = 0;
				long releaseDateTimes = 0;
				
				boolean isNewPackage = false;
				
				// A null date leaves its day count at 0, which turns off every rule that needs
				// that date.
				if(stickerPackage.coverDate != null){
					coverDate  =sdf.parse(stickerPackage.coverDate);
				}
				
				if(stickerPackage.newTagDate != null){
					newTagDate  =sdf.parse(stickerPackage.newTagDate);
				}
				
				if(now != null){
					// Integer division turns milliseconds into whole days, e.g. 1,000,000,000,000
					// ms gives 1,000,000,000 s, then 277,777 h, then 11,574 days.
					nowTimes = now.getTime()/1000/3600/24;
				}

				if(coverDate != null){
					coverDateTimes = coverDate.getTime()/1000/3600/24;
				}
				
				if(newTagDate != null){
					newTagTimes = newTagDate.getTime()/1000/3600/24;
				}
				
				if(stickerPackage.releaseDate != null){
					releaseDate  =sdf.parse(stickerPackage.releaseDate);
				}
				
				if(releaseDate != null){
					releaseDateTimes = releaseDate.getTime()/1000/3600/24;
				}
				
				// there are two rules to mark the package as new
				if(nowTimes != 0
						&&coverDateTimes != 0
						&& releaseDateTimes != 0
						&& nowTimes >= coverDateTimes && nowTimes - coverDateTimes < 10 
						&& nowTimes >= releaseDateTimes && nowTimes - releaseDateTimes < 20
					){
					// First rule: the cover date is 0 to 9 days old and the release date 0 to 19
					// days old. For example, with now at day 100, cover at day 95 and release at
					// day 85, the ages are 5 and 15, so the package is new.
					isNewPackage = true;
				}
				
				// Second rule: the same windows, using the new-tag date in place of the cover
				// date; it is only checked when the first rule did not match.
				if(!isNewPackage && nowTimes != 0
						&&newTagTimes != 0
						&& releaseDateTimes != 0
						&& nowTimes >= newTagTimes && nowTimes - newTagTimes < 10 
						&& nowTimes >= releaseDateTimes && nowTimes - releaseDateTimes < 20
					){
					isNewPackage = true;
				}
				
				
				ImageView ivNew = (ImageView) view.findViewById(R.id.ListItemNew);
				View vLeftMargin = view.findViewById(R.id.ListItemLeftMargin);
				
				// The "new" badge takes the place of the left margin spacer, so exactly one of the
				// two is visible.
				if(isNewPackage){ 
					
					ivNew.setVisibility(View.VISIBLE);
					vLeftMargin.setVisibility(View.GONE);
				} else {
					ivNew.setVisibility(View.GONE);
					vLeftMargin.setVisibility(View.VISIBLE);
				}
				
			} catch (ParseException e) {
				
				// A parse failure on any of the three dates skips the badge step, leaving the
				// badge and spacer as they were.
				Log.e(TAG, "bindView, e:" + e.toString());

			}
	    }
	    /**
	     * Inflates without attaching to the parent; bindView fills the row in afterwards.
	     */
	    public View newView(Context context, Cursor cursor, ViewGroup parent)  
		{  
			return mInflater.inflate(R.layout.emoticons_list_item2, parent, false);  
		}  
	}

	class CacheItem
	{
		Bitmap thumbnail;
		int position;
		String path;
	}
	
    /**
     * Takes the archive URL and the package directory as its two parameters. The UI thread reads
     * the byte counters through the getters to restore progress on rebound rows.
     */
    class DownloadTask extends AsyncTask<String, Integer, String>  
    {  
    	private final String TAG = "DownloadTask";
    	
    	private String mUrlStr;
    	private String mDstFilePath;
    	public String mStickerPackagePath;
    	ProgressBar mProgressBar;	
    	private int mPackageSize = 0;
    	private int mTotalBytesRead = 0;
    	private long mStartTime = 0;
    	
    	/**
    	 * Called again from bindView when rows are recycled, so progress follows whichever row is
    	 * showing the package.
    	 */
    	public void bindView(ProgressBar progressBar)
    	{
    		this.mProgressBar = progressBar;
    	}
    	
    	public String getDstFilePath()
    	{
    		return mDstFilePath;
    	}

    	public int getTotalBytesRead()
    	{
    		return mTotalBytesRead;
    	}
    	
    	public int getPackageSize()
    	{
    		return mPackageSize;
    	}
    	
		protected void onPreExecute() 
		{    
		} 	
		
		/**
		 * The target name is the text between the last '/' and the last '.' of the URL plus
		 * ".zip". For example, ".../packs/cats.dat" is saved as "cats.zip" inside the package
		 * directory.
		 */
		protected String doInBackground(String... params)
		{
			mUrlStr = params[0];
			mStickerPackagePath = params[1];
			int lastSlash, lastDot;
			lastSlash = mUrlStr.lastIndexOf('/');
			lastDot = mUrlStr.lastIndexOf('.');
			String dstFileName = mUrlStr.substring(lastSlash + 1, lastDot) + ".zip";
			mDstFilePath = mStickerPackagePath + "/" + dstFileName;


			mStartTime = System.currentTimeMillis();
			
			// A task cancelled before it starts never opens a connection.
			if(isCancelled() == true) return null;
			
			try
			{  
				URL url = new URL(mUrlStr);  
				URLConnection con = url.openConnection();  
				// getContentLength is -1 when the server sends no length. Since the byte total
				// never goes below 0, such a download never passes the success check.
				mPackageSize = con.getContentLength();    

				File file = new File(mDstFilePath);  
				// Any earlier partial archive is replaced.
				if(file.exists()) file.delete(); 				
				file.createNewFile();  
				FileOutputStream outputStream = new FileOutputStream(mDstFilePath);  
				InputStream inputStream = con.getInputStream();  
				
				byte[] buf = new byte[4096];
				int count = -1;
				
				try{
					// Reads 4096-byte chunks until end of stream or cancellation, publishing the
					// running total and the expected size after each chunk.
					do {
						count = inputStream.read(buf);
						if(count <= 0) break;
						
						outputStream.write(buf, 0, count);
						mTotalBytesRead += count;
						this.publishProgress(mTotalBytesRead, mPackageSize);
					} while(isCancelled() != true);
					outputStream.flush();
				} catch(SocketException e){
					Log.e(TAG, "doInBackground: " + e.toString());
				} catch(final Exception e)
				{
					Log.e(TAG, "doInBackground: " + e.toString());
				}
				finally{
					// The outcome is success only when the bytes read equal a nonzero content
					// length. Otherwise it is a cancel if the task was cancelled and a failure if
					// not, and each outcome sends one event plus one timing.
					long timeUsed = System.currentTimeMillis() - mStartTime;
					
			    	int pos = mStickerPackagePath.lastIndexOf('/');
			    	// The label is the last path segment, e.g. ".../stickers/cats" gives "cats".
			    	String tracker_label = mStickerPackagePath.substring(pos + 1);
					
					// Get tracker.
					Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-XXXXXXXX-X");
					
					// Send the download result event.
					if(mTotalBytesRead == mPackageSize && mTotalBytesRead != 0){
						tracker.send(MapBuilder.createEvent("dnld_success", tracker_label, null, null).build());
						tracker.send(MapBuilder.createTiming("dnld_s_time", timeUsed, tracker_label, null).build());
					}
					else if (isCancelled() != true){
						tracker.send(MapBuilder.createEvent("dnld_fail", tracker_label, null, null).build());
						tracker.send(MapBuilder.createTiming("dnld_f_time", timeUsed, tracker_label, null).build());
					}
					else {
						tracker.send(MapBuilder.createEvent("dnld_cancel", tracker_label, null, null).build());
						tracker.send(MapBuilder.createTiming("dnld_c_time", timeUsed, tracker_label, null).build());
					}
						
					outputStream.close();  
					inputStream.close();  
				}
			
			}  catch (MalformedURLException e){  
				Log.e(TAG, "doInBackground:" + e.toString()); 
			}  catch (IOException e) {  
				Log.e(TAG, "doInBackground:" + e.toString()); 
			}  
			
			return null;
		} 
		
		/**
		 * Runs on the UI thread, and skips updates while the size is unknown or no bar is bound.
		 */
		protected void onProgressUpdate(Integer... progress)  
		{  
			if(mPackageSize > 0 && mProgressBar != null){
				mProgressBar.setProgress(progress[0]);
				mProgressBar.setMax(progress[1]);
			}
			
		}   
		
		@SuppressLint("SimpleDateFormat")
		private String getCurrentTimeString()
		{

			// The text stored as installTime; any value other than null or "null" marks the
			// package as installed.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sDateFormat.format(new Date());
		}
		
		protected void onPostExecute(String result)
		{
			// Repeats the success check from doInBackground, so a short, failed or cancelled
			// download is never unzipped or marked installed.
			if(mTotalBytesRead == mPackageSize && mTotalBytesRead != 0)
			{
				// Unzip the file
				StickerManager.unzip(mDstFilePath, mStickerPackagePath);
				
				// set the install time
				StickerPackage pack = StickerManager.getPackageFromDatabase(this.mStickerPackagePath);
				pack.installTime = getCurrentTimeString();
				
				// update to database
				StickerManager.addStickersToDatabase(pack);
				StickerManager.updatePackageToDatabase(pack);
				
			}
			
			
			// remove from download task list
			mActivity.mDownloadTaskManager.unregisterDownloadTask(mStickerPackagePath);
			
			// update the data in list view
			mActivity.getSupportLoaderManager().restartLoader(0, null, FragmentPackageList2.this);
			
		} 
		
		protected void onCancelled()
		{
		}
    }

    /**
     * Clears installTime, saves it, deletes the package files, then turns the same button back
     * into a download button in place, without waiting for a reload.
     */
    public View.OnClickListener mDeleteViewOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			
			final Drawable downloadIcon = getActivity().getResources().getDrawable(R.drawable.ic_download);

			// update the installed time to null
			StickerPackage pack = viewHolder.stickerPackage;
			pack.installTime = null;
			
			StickerManager.updatePackageToDatabase(pack);
			
			// delete the stickers to file system
			StickerManager.removeStickers(viewHolder.stickerPackage);

			// modify UI
    		viewHolder.downloadView.setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);
			viewHolder.downloadView.setText(R.string.download);
			viewHolder.downloadView.setVisibility(View.VISIBLE);
			// The listener is switched as well, and the tag still holds this row's holder, so a
			// click now starts a download for the same package.
			viewHolder.downloadView.setOnClickListener(mDownloadViewOnClickListener);
			viewHolder.progressBar.setVisibility(View.INVISIBLE);
			viewHolder.progressBar.setProgress(0);  
			
			// collect data
			int pos = pack.path.lastIndexOf('/');
	    	String tracker_label = pack.path.substring(pos + 1);
			
			// Get tracker.
			Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-XXXXXXXX-X");
			
			// Send a delete event.
			tracker.send(MapBuilder.createEvent("delete", tracker_label, null, null).build());
			
		}
	};	 
	
	/**
	 * Swaps the button for the progress bar, then registers the task under the package path before
	 * starting it, so a bindView during the download finds it.
	 */
	public View.OnClickListener mDownloadViewOnClickListener = new View.OnClickListener()
	{
		@SuppressLint("NewApi")
		public void onClick(View v)
		{
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			
			viewHolder.downloadView.setVisibility(View.INVISIBLE);
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.progressBar.setProgress(0);  
			
	        // download the file  
			String stickerPackageUrl = viewHolder.stickerPackage.url;
	        String stickerPackagePath = viewHolder.stickerPackage.path;
	        
	        DownloadTask task = new DownloadTask();
	        task.bindView(viewHolder.progressBar);
	       
	    	// add task into download manager
	    	mActivity.mDownloadTaskManager.registerDownloadTask(viewHolder.stickerPackage.path, task);
			
	    	// From Honeycomb on, execute runs tasks one after another; the thread pool executor
	    	// lets several packages download at the same time.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stickerPackageUrl, stickerPackagePath);
	    	} else {
	    		task.execute(stickerPackageUrl, stickerPackagePath);
	    	}
		}
	};	    
	
	/**
	 * Returns an empty string if the package is not found.
	 */
	public static String getVerName(Context context) {
		String verName = "";

		try {
			verName = context.getPackageManager().
					getPackageInfo("com.quanero.instaemoji3", 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return verName;
	}
    
	
	/**
	 * Expects an arguments bundle holding an int "position"; if the key is missing, getInt gives
	 * 0.
	 */
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container, 	
			Bundle savedInstanceState) 
	{  
	
		View v = inflater.inflate(R.layout.fragment_package_list, container, false);

		// The footer gets AbsListView layout params because it is added as a ListView child.
		View footer = inflater.inflate(R.layout.footer, container, false);
		footer.setLayoutParams(new AbsListView.LayoutParams( 
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		
		mActivity = (MainActivity) this.getActivity();
		
		int selectedPosition = this.getArguments().getInt("position");
		Log.d(TAG, "onCreateView position = " + selectedPosition);
		
		// init the list view
		mList = (ListView) v.findViewById(R.id.Package_List);
		// add the footer
		mList.addFooterView(footer);
		
		// init the cursor adapter
		mAdapter = new PackageListCursorAdapter(mActivity, null);
    	// set the adapter
        mList.setAdapter(mAdapter);
        
        // Restores the checked and selected row passed in through the arguments.
        mList.setItemChecked(selectedPosition, true);
        mList.setSelection(selectedPosition);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,		
					int position, long id) 
			{
				// query the selected package
				ContentResolver resolver = mActivity.getContentResolver();
    	        // The id that the adapter passes is the cursor's _id column, so this query fetches
    	        // exactly the clicked package.
    	        Cursor cursor = resolver.query(StickerPackagesProvider.CONTENT_URI, null, "_id=" + id, null, null);
        		cursor.moveToFirst();
        		
        		StickerPackage pack = StickerManager.getPackageFromCursor(cursor);
        		
        		cursor.close();
        		
        		MainActivity activity = (MainActivity) getActivity();
        		
        		// if package has not been downloaded, ignore it
        		if(pack == null || pack.installTime == null || pack.installTime.equals("null")){
        			// Packages that are not installed only show a toast; nothing is opened.
        			Toast.makeText(mActivity, 
        					R.string.has_not_downloaded, 
        					Toast.LENGTH_SHORT).show();
        			return;
        		}
        					
        		activity.onPackageSelected(pack.path);
        		
			}
        });

		// Paired with unRegisterPackageDatabaseObserver in onDestroyView, so each created view has
		// exactly one registration.
		registerPackageDatabaseObserver();

        // initLoader reuses loader 0 if it already exists, and otherwise calls onCreateLoader.
        mActivity.getSupportLoaderManager().initLoader(0, null, this);
		
		return v;   
	} 
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// get share count
		SharedPreferences sharedPref  = mActivity.getSharedPreferences("analytics", Context.MODE_PRIVATE);
		int shareCount = sharedPref.getInt("share_count", 0);
		int dialogCount = sharedPref.getInt("rate_dialog_count", 0);
		boolean hasReviewed = sharedPref.getBoolean("has_reviewed", false);
		
		// A prompt is due once the share count reaches five times the number of dialogs shown so
		// far plus one, e.g. 5 shares before the first dialog and 10 before the second.
		if(!hasReviewed
				&& shareCount >= (dialogCount + 1) * 5){
			int temp = shareCount - 1;
			int mod = (temp / 5 / 3);
			// The count is folded into a cycle of 15, then divided by 5 to pick the message. For 5
			// shares: (5-1)/15 = 0, 5/5 = 1, so message 1. For 10 shares: 2. For 15 shares:
			// (15-1)/15 = 0, 15/5 = 3. For 20 shares: (20-1)/15 = 1, 20-15 = 5, 5/5 = 1. The
			// messages therefore repeat 1, 2, 3.
			temp = shareCount - (mod * 5 * 3);
			temp /= 5;
			
			if(temp == 1){
				mActivity.showRateUsDialog(R.string.please_rate1);
			} else if(temp == 2){
				mActivity.showRateUsDialog(R.string.please_rate2);
			} else {
				mActivity.showRateUsDialog(R.string.please_rate3);
			}
		}

	}
	
	@Override
	public void onPause()
	{
		super.onPause();

	}
	
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Destroys the loader and detaches its cursor, so the adapter holds no cursor after the
		// view is gone.
		mActivity.getSupportLoaderManager().destroyLoader(0);
		if(mAdapter != null) mAdapter.swapCursor(null);
		// registered again in onCreateView
		unRegisterPackageDatabaseObserver();
	}
	
	@Override
	public void onDestroy()
	{
		
		super.onDestroy();

		// Releases the ad view if one was assigned.
		if(adView != null) {
			adView.destroy();
		}		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{

    	// Newest send_time first; the null projection returns every column the provider exposes.
    	String sortOrder = "send_time DESC";
		return new CursorLoader(mActivity,
    			StickerPackagesProvider.CONTENT_URI, null, null, null, sortOrder);
	}

	/**
	 * swapCursor does not close the old cursor, which belongs to the loader.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) 
	{
        // swap the new cursor into the adapter
		mAdapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{

		// Drops the adapter's reference before the loader closes its cursor.
		mAdapter.swapCursor(null);
	}     

    /**
     * Reloads the list whenever the provider reports a change.
     */
    private class PackageDatabaseObserver extends ContentObserver  
    {
		public PackageDatabaseObserver(Handler handler) 
		{
			super(handler);
		}
		
		/**
		 * deliverSelfNotifications returns true, so changes made by this app's own updates also
		 * restart the loader.
		 */
		public void onChange(boolean selfChange)
		{
			mActivity.getSupportLoaderManager().restartLoader(0, null, FragmentPackageList2.this);
			
		}
		
	    @Override
	    public boolean deliverSelfNotifications() {  
	      return true;  
	    } 
    }
}
