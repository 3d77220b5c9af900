/*
 * Sticker packages are managed through static state that init binds to one Context: zip archives
 * are unpacked into folders, packages and their image files are recorded as rows of two content
 * providers, and sticker or thumbnail bytes or scaled bitmaps are read back. Copies of stickers
 * are also written into the app's private files folder for sharing. init must run before any
 * method that queries, reads assets or writes share files, because those go through the Context,
 * ContentResolver and AssetManager it stores. A path beginning with stickers is read from the APK
 * assets, and any other path is read from the file system. Writes build ContentValues and then
 * call notifyChange on the provider URI so observers learn the data changed.
 */
package com.quanero.instaemoji3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StickerManager {
	
	private static final String TAG = "StickerManager";
	private static final int MAX_HISTORY_COUNT = 32;

	/**
	 * These are set by init and shared by every caller in the process. A method that uses the
	 * resolver, asset manager or context before init has run throws a NullPointerException.
	 */
	private static Context mContext;
	private static ContentResolver mContentResolver;
	private static AssetManager mAssetManager;
	/**
	 * mDPI is only stored. mDensity is the display scale factor (2.0 on a 320 dpi screen) that
	 * getThumbnailBitmap multiplies into its output size.
	 */
	private static int mDPI;
	private static float mDensity;

	/**
	 * Call this before the other methods. It caches the resolver and asset manager of the given
	 * context and reads the display metrics through the application context's resources.
	 */
	public static void init(Context context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mAssetManager = mContext.getAssets();
		
		DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
		mDPI = dm.densityDpi;
		mDensity = dm.density;
	}
	
	/**
	 * Extracts each file entry of the zip at zipFile into targetDir under its relative entry name.
	 * The target folder must already exist, or the method logs and returns. Directory entries are
	 * skipped, so an entry such as a/b.png needs folder a to exist already; otherwise creating the
	 * file throws, and only that entry is lost. Failures are printed and not rethrown.
	 */
	public static void unzip(String zipFile, String targetDir) {
	    int BUFFER = 4096;
	    String strEntry; // Entry 
	   
	    File tar = new File(targetDir);
	    if (!tar.exists())
	    {
	    	Log.e(TAG, "Unzip target dir does not exist: " + targetDir);
	    	return;
	    }
	    try { 
	      BufferedOutputStream dest = null;
	      FileInputStream fis = new FileInputStream(zipFile);
	      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
	      ZipEntry entry; // Entry 
	      while((entry = zis.getNextEntry()) != null) {
	        try { 
	           int count;
	           byte data[] = new byte[BUFFER];
	           strEntry = entry.getName();
	           
	           if (entry.isDirectory()) {
	        	   continue;
	           }
	           
	           
	           // The entry name is appended to the raw targetDir string, and the canonical check
	           // below resolves any dot-dot segments. For example, with targetDir /data/pkg the
	           // entry ../x.png resolves to /data/x.png and is skipped.
	           File dstfile = new File(targetDir + "/" + strEntry);
	           // skip entries that would be written outside the target directory
	           if (!dstfile.getCanonicalPath().startsWith(tar.getCanonicalPath() + File.separator)) {
	        	   Log.e(TAG, "Unzip entry outside target dir: " + strEntry);
	        	   continue;
	           }
	           // An existing file is deleted and recreated, so extracting an archive again
	           // replaces files left from an earlier extraction.
	           if(dstfile.exists()){
	        	   dstfile.delete();
	           }
	           
	           dstfile.createNewFile();
	           FileOutputStream fos = new FileOutputStream(dstfile);
	           dest = new BufferedOutputStream(fos, BUFFER); 
	           // ZipInputStream.read stops at the end of the current entry, so this loop copies
	           // exactly one entry. getNextEntry then moves the stream on to the next one.
	           while ((count = zis.read(data, 0, BUFFER)) > 0) { 
	              dest.write(data, 0, count); 
	           } 
	           dest.flush();
	           dest.close(); 
	        } catch (Exception ex) { 
	           ex.printStackTrace();
	        }
	      } 
	      zis.close();
	    } catch (Exception ex) { 
	      ex.printStackTrace();
	    }
	}	
	
	/**
	 * Maps the row at the cursor's current position to a Sticker, looking up each column by name
	 * so it works with any projection that holds these columns. The caller must have moved the
	 * cursor onto a valid row. It returns null only when the cursor itself is null.
	 */
	private static Sticker getStickerFromCursor(Cursor cursor) {
		Sticker _sticker = null;
		if (cursor != null) {
			_sticker = new Sticker();
			int fileNameColumnIndex = cursor.getColumnIndex("file_name");
			int thumbnailColumnIndex = cursor.getColumnIndex("thumbnail");
			int idColumnIndex = cursor.getColumnIndex("_id");
			int packagePathColumnIndex = cursor.getColumnIndex("package_path");
			int hashColumnIndex = cursor.getColumnIndex("hash");
			int isFavoriteColumnIndex = cursor.getColumnIndex("is_favorite");
			int sendTimeColumnIndex = cursor.getColumnIndex("send_time");
			int favoriteTimeColumnIndex = cursor.getColumnIndex("favorite_time");
	        int reserved1ColumnIndex = cursor.getColumnIndex("reserved1");
	        int reserved2ColumnIndex = cursor.getColumnIndex("reserved2");
	        int reserved3ColumnIndex = cursor.getColumnIndex("reserved3");
	        int reserved4ColumnIndex = cursor.getColumnIndex("reserved4");
	        int reserved5ColumnIndex = cursor.getColumnIndex("reserved5");
	        int reserved6ColumnIndex  = cursor.getColumnIndex("reserved6");
	        int reserved7ColumnIndex  = cursor.getColumnIndex("reserved7");
	        int reserved8ColumnIndex  = cursor.getColumnIndex("reserved8");

			_sticker.fileName = cursor.getString(fileNameColumnIndex);
			_sticker.thumbnail = cursor.getString(thumbnailColumnIndex);
			_sticker.id = cursor.getInt(idColumnIndex);
			_sticker.packagePath = cursor.getString(packagePathColumnIndex);
			_sticker.hash = cursor.getInt(hashColumnIndex);
			// is_favorite is read as an integer, and any non-zero value counts as a favourite.
			_sticker.isFavorite = (cursor.getInt(isFavoriteColumnIndex) != 0);
			_sticker.sendTime = cursor.getString(sendTimeColumnIndex);
			_sticker.favoriteTime = cursor.getString(favoriteTimeColumnIndex);
			
	        _sticker.reserved1 = cursor.getString(reserved1ColumnIndex);
	        _sticker.reserved2 = cursor.getString(reserved2ColumnIndex);
	        _sticker.reserved3 = cursor.getString(reserved3ColumnIndex);
	        _sticker.reserved4 = cursor.getString(reserved4ColumnIndex);
	        _sticker.reserved5 = cursor.getString(reserved5ColumnIndex);
	        _sticker.reserved6 = cursor.getString(reserved6ColumnIndex);
	        _sticker.reserved7 = cursor.getString(reserved7ColumnIndex);
	        _sticker.reserved8 = cursor.getString(reserved8ColumnIndex);
	
		}
		return _sticker;		
	}
	
	/**
	 * Looks up one sticker by _id. Because the id is an int, concatenating it gives a plain
	 * numeric clause such as _id=42. The result is also null when the provider returns no cursor
	 * at all.
	 */
	private static Sticker getStickerFromStickerID(int id) {
		Sticker sticker = null;
		Cursor cur = mContentResolver.query(StickersProvider.CONTENT_URI, null, 
                "_id" + "=" + id,
                null, 
                null);
    	if (cur != null)
    	{
    		// If no row matches, the sticker stays null.
    		if (cur.moveToFirst()) {
    			sticker = StickerManager.getStickerFromCursor(cur);
    		}
    		cur.close();
    	}
    	
    	return sticker;
	}
	
    /**
     * Writes every field of the sticker back to the row with the same _id, then notifies
     * observers. The hash column is recomputed from packagePath/fileName instead of being copied
     * from sticker.hash, so it matches what addStickersToDatabase stored for that path. For
     * example, path /p and file a.png store "/p/a.png".hashCode().
     */
    public static void updateStickerToDataBase(Sticker sticker) {
    	String fullPath = sticker.packagePath + "/" + sticker.fileName;
    	
        ContentValues _vals = new ContentValues();       
        _vals.put("file_name", sticker.fileName);
        _vals.put("thumbnail", sticker.thumbnail);
        _vals.put("_id", sticker.id);
        _vals.put("package_path", sticker.packagePath);
        _vals.put("hash", fullPath.hashCode());
        _vals.put("is_favorite", sticker.isFavorite);
        _vals.put("send_time", sticker.sendTime);
        _vals.put("favorite_time", sticker.favoriteTime);
        _vals.put("reserved1", sticker.reserved1);
        _vals.put("reserved2", sticker.reserved2);
        _vals.put("reserved3", sticker.reserved3);
        _vals.put("reserved4", sticker.reserved4);
        _vals.put("reserved5", sticker.reserved5);
        _vals.put("reserved6", sticker.reserved6);
        _vals.put("reserved7", sticker.reserved7);
        _vals.put("reserved8", sticker.reserved8);
        
        mContentResolver.update(StickersProvider.CONTENT_URI, _vals, 
        		"_id" + "=" + sticker.id, 
        		null);
        // Observers registered on the sticker URI are told the table changed, so open lists can
        // reload.
        mContentResolver.notifyChange(StickersProvider.CONTENT_URI, null);
    }
	

	/**
	 * Returns the stickers whose package_path equals the given path, sorted by file name. Single
	 * quotes are doubled so the value stays one SQL literal: it's becomes 'it''s'. String.valueOf
	 * turns a null path into the text null. The result is null only when the provider returns no
	 * cursor; no matches give an empty list.
	 */
	public static ArrayList<Sticker> getStickersOfPackage(String packagePath) {
	
    	ArrayList<Sticker> stickerArray = null;
		Cursor cur = mContentResolver.query(StickersProvider.CONTENT_URI, null, 
	                "package_path" + "=" + "'" + String.valueOf(packagePath).replace("'", "''") + "'",
	                null, 
	                "file_name" + " ASC");
    	
    	if (cur != null)
    	{
    		stickerArray = new ArrayList<Sticker>();
    		int index = 0;
    		// The loop counts rows with index instead of testing the return of moveToNext, so it
    		// visits exactly getCount rows starting from the first.
    		cur.moveToFirst();
    		while (index < cur.getCount())
    		{
    			Sticker _sticker = StickerManager.getStickerFromCursor(cur);
    			stickerArray.add(_sticker);
    			cur.moveToNext();
    			index++;
    		}
    		cur.close();
    	}
    	
    	
    	return stickerArray; 
	}
	
	/**
	 * Returns up to 100 favourite stickers, newest favorite_time first. The limit is carried
	 * inside the sort-order text, so it takes effect only when that text becomes the end of the
	 * query's ORDER BY clause.
	 */
	public static ArrayList<Sticker> getFavoriteStickers() {
		
    	ArrayList<Sticker> stickerArray = null;
		Cursor cur = mContentResolver.query(StickersProvider.CONTENT_URI, null, 
	                "is_favorite" + "=" + 1,
	                null, 
	                "favorite_time" + " DESC LIMIT 100");
    	
    	if (cur != null)
    	{
    		stickerArray = new ArrayList<Sticker>();
    		int index = 0;
    		cur.moveToFirst();
    		while (index < cur.getCount())
    		{
    			Sticker _sticker = StickerManager.getStickerFromCursor(cur);
    			if (_sticker != null)
    				stickerArray.add(_sticker);
    			cur.moveToNext();
    			index++;
    		}
    		cur.close();
    	}
    	
    	
    	return stickerArray;		
		
	}
	

	/**
	 * Returns up to 30 sent stickers, most recent first. The clause send_time<>0 excludes rows
	 * holding 0, and it also excludes NULL rows, because a comparison with NULL is not true in
	 * SQL. addStickersToDatabase stores null send times, so stickers never sent do not appear.
	 */
	public static ArrayList<Sticker> getStickersFromHistory() {
		
    	ArrayList<Sticker> stickerArray = null;
    	Cursor cur = mContentResolver.query(StickersProvider.CONTENT_URI, null, 
                "send_time" + "<>0",
                null, 
                "send_time" + " DESC LIMIT 30");    	
    	if (cur != null)
    	{
    		stickerArray = new ArrayList<Sticker>();
    		int index = 0;
    		cur.moveToFirst();
    		while (index < cur.getCount())
    		{
    			Sticker _sticker = StickerManager.getStickerFromCursor(cur);
    			stickerArray.add(_sticker);
    			cur.moveToNext();
    			index++;
    		}
    		cur.close();
    	}
    	return stickerArray;
	}
	
	/**
	 * Loads a whole file into a byte array. A path starting with stickers is opened as an APK
	 * asset; any other path is opened as a file. The result is null when the file is missing or an
	 * error is caught. An empty asset gives null, while an empty file gives a zero-length array.
	 */
	private static byte[] readFile(String filePath) {
		byte[] data = null;
		
		if (filePath.startsWith("stickers"))
		{
			try {
				InputStream is = mAssetManager.open(filePath);
				if (is != null)
				{
					// The asset's size comes from openFd. openFd throws for an asset stored
					// compressed in the APK, and the outer catch then leaves data null.
					AssetFileDescriptor afd = mAssetManager.openFd(filePath);
					if (afd != null)
					{
						int length = (int)afd.getLength();
						if (length > 0)
						{
							data= new byte[length];
							try {
								// If the read fails, the partly filled array is dropped and null
								// is returned.
								is.read(data);
							} catch (IOException e) {
								data = null;
								e.printStackTrace();
							}
						}
						afd.close();
					}
					is.close();
				}		
			} catch (IOException e) {
				e.printStackTrace();
			}
				
		}
		else
		{
			File file = new File(filePath);
			if (file != null && file.exists())
			{
				// The file length is cast to int, and the buffer is sized for the whole file in
				// one piece.
				int length = (int)file.length();
				try {
					InputStream is = new FileInputStream(file);
					if (is != null)
					{
						data = new byte[length];
						is.read(data);
						is.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.e(TAG, "file does not exist, path = " + filePath);
			}			
		}
		
		return data;		
	}
	
	/**
	 * Reads packagePath/fileName through readFile, so a packagePath beginning with stickers reads
	 * from the assets. A null sticker gives null.
	 */
	public static byte[] readStickerFile(Sticker sticker) {
		byte[] data = null;
		
		if (sticker != null)
		{
			String filePath = sticker.packagePath + "/" + sticker.fileName;
			data = readFile(filePath);
		}
		
		return data;
	}		
	
	
	/**
	 * Resolves the id to its row first, then reads packagePath/thumbnail. As addStickersToDatabase
	 * sets it, the thumbnail value can hold a subfolder, such as thumbnail/a.jpg, or can equal the
	 * sticker's own file name.
	 */
	public static byte[] readStickerThumbnail(int id) {
		byte[] data = null;
		Sticker sticker = StickerManager.getStickerFromStickerID(id);
		if (sticker != null) {
			String filePath = sticker.packagePath + "/" + sticker.thumbnail;
			data = readFile(filePath);
		}
		
		return data;
	}
	

	/**
	 * Joins packagePath and thumbnail into one path and delegates to the path-based overload.
	 */
	public static Bitmap getThumbnailBitmap(Sticker sticker, int scaleTargetSize, boolean scaleTargetSizeIsWidth) {
		String thumbnailPath = sticker.packagePath + "/" + sticker.thumbnail;
		return getThumbnailBitmap(thumbnailPath, scaleTargetSize, scaleTargetSizeIsWidth);
	}

	
	/**
	 * Decodes a thumbnail and redraws it into a new ARGB_8888 bitmap sized in display-independent
	 * units. The result is null when the file cannot be opened or decoded.
	 */
	public static Bitmap getThumbnailBitmap(String thumbnailPath, int scaleTargetSize, boolean scaleTargetSizeIsWidth) {
		InputStream is = null;			
		// The prefix decides the source. If opening fails, the error is logged and is stays null,
		// which makes the method return null.
		if (thumbnailPath.startsWith("stickers"))
		{
			
			try {
				
				is = mAssetManager.open(thumbnailPath);
			} catch (IOException e) {
				Log.e(TAG, "getThumbnailBitmap" + e.toString());
			}
		}
		else
		{
			try {
				is = new FileInputStream(thumbnailPath);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "getThumbnailBitmap" + e.toString());
			}
		}
		
		Bitmap bitmap = null;
		if (is != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// ARGB_8888 keeps the alpha channel. The output bitmap is also ARGB_8888 and starts
			// transparent, so transparent stickers stay transparent.
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap _sticker = BitmapFactory.decodeStream(is, null, opts);
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "getThumbnailBitmap close is:" + e.toString());
			}
			
			if (_sticker != null) {
				int w,h;
				
				w = _sticker.getWidth();
				h = _sticker.getHeight();
				// The ratio fits the width to scaleTargetSize when scaleTargetSizeIsWidth is true,
				// and otherwise fits the longer side. It is capped at 2. For example, target 100
				// for a 200x400 image by longer side gives 100/400 = 0.25.
				float ratio = (float)scaleTargetSize / (scaleTargetSizeIsWidth ? w:(h > w ? h:w));
				if (ratio > 2.0f) ratio = 2.0f;
				
				int w2,h2;
				
				// The ratio is then multiplied by density, and the cap of 2 applies before this
				// step. With ratio 0.25 and density 2.0, the 200x400 source becomes 100x200
				// pixels.
				w2 = (int)(w * ratio * mDensity);
				h2 = (int)(h * ratio * mDensity);
				
				bitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
				if (bitmap != null) {
					Canvas canvas = new Canvas(bitmap);
					// The source and destination rectangles cover both whole images.
					// FILTER_BITMAP_FLAG smooths the resampling.
					Rect r1 = new Rect(0, 0, w - 1, h - 1);
					Rect r2 = new Rect(0, 0, w2 - 1, h2 - 1);
					canvas.drawBitmap(_sticker, r1, r2, new Paint(Paint.FILTER_BITMAP_FLAG));
				}
				// The decoded source is recycled once it has been drawn to free its pixels; only
				// the scaled copy is returned.
				_sticker.recycle();
			}				
		}
		
		return bitmap;
	}	

	/**
	 * Inserts one package row with each field mapped to its column, then notifies observers. Some
	 * column names differ from the field names, such as name_CN from name_cn and designer1_url
	 * from designer1_web. getPackageFromCursor reads the same column names back.
	 */
	public static void addPackageToDatabase(StickerPackage stickerPackage)
	{
    	ContentValues _cv = new ContentValues();
    	_cv.put("sn", stickerPackage.sn);
    	_cv.put("url", stickerPackage.url);
    	_cv.put("path", stickerPackage.path);
    	_cv.put("name", stickerPackage.name);
    	_cv.put("name_CN", stickerPackage.name_cn);
    	_cv.put("cover1", stickerPackage.cover1);
    	_cv.put("cover1_url", stickerPackage.cover1url);
    	_cv.put("cover2", stickerPackage.cover2);
    	_cv.put("cover2_url", stickerPackage.cover2url);
    	_cv.put("designer1", stickerPackage.designer1);
    	_cv.put("designer1_url", stickerPackage.designer1_web);
    	_cv.put("designer2", stickerPackage.designer2);
    	_cv.put("designer2_url", stickerPackage.designer2_web);
    	_cv.put("send_time", stickerPackage.sendTime);
    	_cv.put("release_date", stickerPackage.releaseDate);
    	_cv.put("cover_date", stickerPackage.coverDate);
    	_cv.put("new_tag_date", stickerPackage.newTagDate);
    	_cv.put("install_time", stickerPackage.installTime);
    	_cv.put("rank", stickerPackage.rank);
    	_cv.put("send_count", stickerPackage.sendCount);
    	_cv.put("size", stickerPackage.size);
    	_cv.put("reserved1", stickerPackage.reserved1);
    	_cv.put("reserved2", stickerPackage.reserved2);
    	_cv.put("reserved3", stickerPackage.reserved3);
    	_cv.put("reserved4", stickerPackage.reserved4);
    	_cv.put("reserved5", stickerPackage.reserved5);
    	_cv.put("reserved6", stickerPackage.reserved6);
    	_cv.put("reserved7", stickerPackage.reserved7);
    	_cv.put("reserved8", stickerPackage.reserved8);

    	mContentResolver.insert(StickerPackagesProvider.CONTENT_URI, _cv);
    	mContentResolver.notifyChange(StickerPackagesProvider.CONTENT_URI, null);		
	}
	
	/**
	 * Uses the same column mapping as addPackageToDatabase but updates the row whose path equals
	 * the package path, with quotes doubled. If no row matches, nothing is written and no row is
	 * created.
	 */
	public static void updatePackageToDatabase(StickerPackage stickerPackage)
	{
    	ContentValues _cv = new ContentValues();
    	_cv.put("sn", stickerPackage.sn);
    	_cv.put("url", stickerPackage.url);
    	_cv.put("path", stickerPackage.path);
    	_cv.put("name", stickerPackage.name);
    	_cv.put("name_CN", stickerPackage.name_cn);
    	_cv.put("cover1", stickerPackage.cover1);
    	_cv.put("cover1_url", stickerPackage.cover1url);
    	_cv.put("cover2", stickerPackage.cover2);
    	_cv.put("cover2_url", stickerPackage.cover2url);
    	_cv.put("designer1", stickerPackage.designer1);
    	_cv.put("designer1_url", stickerPackage.designer1_web);
    	_cv.put("designer2", stickerPackage.designer2);
    	_cv.put("designer2_url", stickerPackage.designer2_web);
    	_cv.put("send_time", stickerPackage.sendTime);
    	_cv.put("release_date", stickerPackage.releaseDate);
    	_cv.put("cover_date", stickerPackage.coverDate);
    	_cv.put("new_tag_date", stickerPackage.newTagDate);
    	_cv.put("install_time", stickerPackage.installTime);
    	_cv.put("rank", stickerPackage.rank);
    	_cv.put("send_count", stickerPackage.sendCount);
    	_cv.put("size", stickerPackage.size);
    	_cv.put("reserved1", stickerPackage.reserved1);
    	_cv.put("reserved2", stickerPackage.reserved2);
    	_cv.put("reserved3", stickerPackage.reserved3);
    	_cv.put("reserved4", stickerPackage.reserved4);
    	_cv.put("reserved5", stickerPackage.reserved5);
    	_cv.put("reserved6", stickerPackage.reserved6);
    	_cv.put("reserved7", stickerPackage.reserved7);
    	_cv.put("reserved8", stickerPackage.reserved8);

    	mContentResolver.update(StickerPackagesProvider.CONTENT_URI, _cv, 
    			"path" + "=" + "'"+ String.valueOf(stickerPackage.path).replace("'", "''") + "'",
    			null);
    	mContentResolver.notifyChange(StickerPackagesProvider.CONTENT_URI, null);		
	}	
	
	
	/**
	 * Lists the package folder through ImageFilter, with cover1 registered via addHiddenFile, and
	 * bulk-inserts one sticker row per listed name. The rows carry no _id, so the provider assigns
	 * it. Favourite is false and both times are null, which keeps new stickers out of the
	 * favourites and history queries.
	 */
	public static void addStickersToDatabase(StickerPackage stickerPackage)
	{
		File dir = new File(stickerPackage.path);
	
        File dir_thumbnail = new File(stickerPackage.path + "/thumbnail");
        // Thumbnails are looked for only when a thumbnail subfolder exists; otherwise each sticker
        // uses its own file as thumbnail.
        boolean hasThumbnails = dir_thumbnail.exists();	
        
        ImageFilter filter = new ImageFilter();
        filter.addHiddenFile(stickerPackage.cover1);
        
        String[] stickersInFolder = dir.list(filter);
        // File.list returns null when the path is not a readable folder, and then nothing is
        // inserted.
        if (stickersInFolder != null) {
	        ContentValues[] stickerValues = new ContentValues[stickersInFolder.length];
	        for (int i = 0; i < stickersInFolder.length; i++) {
	        	Sticker sticker = new Sticker();
	        	
	        	sticker.fileName = stickersInFolder[i];
	        	sticker.isFavorite = false;
	        	sticker.packagePath = stickerPackage.path;
	
	        	if (hasThumbnails) {
	        		
	        		String thumbnailFileName;
					// The base name is the text before the last dot, so a.b.png gives a.b. A name
					// with no dot makes lastIndexOf return -1, and substring then throws
					// StringIndexOutOfBoundsException.
					int ind = sticker.fileName.lastIndexOf('.');
					String stickerName = sticker.fileName.substring(0, ind);
					
					// The lookup order is thumbnail/<name>.jpg, then thumbnail/<name>.png, then
					// the sticker file itself. The value stored is relative to the package path;
					// for example, a.gif with thumbnail/a.png present stores thumbnail/a.png.
					thumbnailFileName = "thumbnail/" + stickerName + ".jpg";
					
					File f = new File(stickerPackage.path + "/" + thumbnailFileName);
					
					if (f != null && f.exists())
					{
						sticker.thumbnail = thumbnailFileName;
					}
					else
					{
						thumbnailFileName = "thumbnail/" + stickerName + ".png";
						f = new File(stickerPackage.path + "/" + thumbnailFileName);
						if (f != null && f.exists())
						{
							sticker.thumbnail = thumbnailFileName;
						}
						else
						{
							sticker.thumbnail = sticker.fileName;
						}
					}
	        	} else {
	        		sticker.thumbnail = sticker.fileName;
	        	}
				String fullPath = sticker.packagePath + "/" + sticker.fileName;
	        	// Uses the same hash formula as updateStickerToDataBase, so both methods agree on
	        	// the value for a given path.
	        	sticker.hash = fullPath.hashCode();
	        	sticker.sendTime = null;
	        	sticker.favoriteTime = null;
	        	
	        	sticker.reserved1 = null;
	        	sticker.reserved2 = null;
	        	sticker.reserved3 = null;
	        	sticker.reserved4 = null;
	        	sticker.reserved5 = null;
	        	sticker.reserved6 = null;
	        	sticker.reserved7 = null;
	        	sticker.reserved8 = null;
	        	
	        	
	            stickerValues[i] = new ContentValues();       
	            stickerValues[i].put("file_name", sticker.fileName);
	            stickerValues[i].put("thumbnail", sticker.thumbnail);
	            stickerValues[i].put("package_path", sticker.packagePath);
	            stickerValues[i].put("hash", sticker.hash);
	            stickerValues[i].put("is_favorite", sticker.isFavorite);
	            stickerValues[i].put("send_time", sticker.sendTime);
	            stickerValues[i].put("favorite_time", sticker.favoriteTime);
	            
	            stickerValues[i].put("reserved1", sticker.reserved1);
	            stickerValues[i].put("reserved2", sticker.reserved2);
	            stickerValues[i].put("reserved3", sticker.reserved3);
	            stickerValues[i].put("reserved4", sticker.reserved4);
	            stickerValues[i].put("reserved5", sticker.reserved5);
	            stickerValues[i].put("reserved6", sticker.reserved6);
	            stickerValues[i].put("reserved7", sticker.reserved7);
	            stickerValues[i].put("reserved8", sticker.reserved8);
	        }
			
	    	// An empty listing skips the insert. If bulkInsert reports 0 rows, the failure is
	    	// logged and no notification is sent.
	    	if (stickersInFolder.length > 0)
	    	{
	    		if (mContentResolver.bulkInsert(StickersProvider.CONTENT_URI, stickerValues) == 0)
	    		{
	    			Log.e(TAG, "addStickersToDatabase failed, " + stickerPackage.path + ", stickersList.length = " + stickersInFolder.length );
	    		}
	    		else
	    		{
	    			mContentResolver.notifyChange(StickersProvider.CONTENT_URI, null);
	    		}
	    	}
        }
	}
	
	/**
	 * Maps the cursor's current row to a StickerPackage by column name. It returns null for a null
	 * or empty cursor. For a non-empty cursor, the caller must have positioned it on a row.
	 */
	public static StickerPackage getPackageFromCursor(Cursor cursor) {	
		
		StickerPackage pkg = null;
		if (cursor != null && cursor.getCount() >= 1) {

	    	int nameColumnIndex = cursor.getColumnIndex("name");
	    	int nameCnColumnIndex = cursor.getColumnIndex("name_CN");
	    	int urlColumnIndex = cursor.getColumnIndex("url");
	    	int pathColumnIndex = cursor.getColumnIndex("path");
	    	int cover1ColumnIndex = cursor.getColumnIndex("cover1");
	    	int cover1UrlColumnIndex = cursor.getColumnIndex("cover1_url");
	    	int cover2ColumnIndex = cursor.getColumnIndex("cover2");
	    	int cover2UrlColumnIndex = cursor.getColumnIndex("cover2_url");
	    	int designerColumnIndex = cursor.getColumnIndex("designer1");
	    	int designerWebColumnIndex = cursor.getColumnIndex("designer1_url");
	    	int designer2ColumnIndex = cursor.getColumnIndex("designer2");
	    	int designer2WebColumnIndex = cursor.getColumnIndex("designer2_url");
	    	int releaseDateColumnIndex = cursor.getColumnIndex("release_date");
	    	int coverDateColumnIndex = cursor.getColumnIndex("cover_date");
	    	int newTagDateColumnIndex = cursor.getColumnIndex("new_tag_date");
	    	int installTimeColumnIndex = cursor.getColumnIndex("install_time");
	    	int sendTimeColumnIndex = cursor.getColumnIndex("send_time");
	    	int sendCountColumnIndex = cursor.getColumnIndex("send_count");
	    	int rankColumnIndex = cursor.getColumnIndex("rank");
	    	int sizeColumnIndex = cursor.getColumnIndex("size");
	    	int snColumnIndex = cursor.getColumnIndex("sn");
	    	int reserved1ColumnIndex = cursor.getColumnIndex("reserved1");
	    	int reserved2ColumnIndex = cursor.getColumnIndex("reserved2");
	    	int reserved3ColumnIndex = cursor.getColumnIndex("reserved3");
	    	int reserved4ColumnIndex = cursor.getColumnIndex("reserved4");
	    	int reserved5ColumnIndex = cursor.getColumnIndex("reserved5");
	    	int reserved6ColumnIndex = cursor.getColumnIndex("reserved6");
	    	int reserved7ColumnIndex = cursor.getColumnIndex("reserved7");
	    	int reserved8ColumnIndex = cursor.getColumnIndex("reserved8");

	    	pkg = new StickerPackage();
			pkg.sn = cursor.getInt(snColumnIndex);
			pkg.url = cursor.getString(urlColumnIndex);
			
			pkg.path = cursor.getString(pathColumnIndex);
			pkg.name = cursor.getString(nameColumnIndex);
			pkg.name_cn = cursor.getString(nameCnColumnIndex);
			pkg.cover1 = cursor.getString(cover1ColumnIndex);		
			pkg.cover1url = cursor.getString(cover1UrlColumnIndex);
			pkg.cover2 = cursor.getString(cover2ColumnIndex);
			pkg.cover2url = cursor.getString(cover2UrlColumnIndex);
			pkg.designer1 = cursor.getString(designerColumnIndex);
			pkg.designer1_web = cursor.getString(designerWebColumnIndex);
			pkg.designer2 = cursor.getString(designer2ColumnIndex);
			pkg.designer2_web = cursor.getString(designer2WebColumnIndex);
			pkg.sendTime = cursor.getString(sendTimeColumnIndex);
			pkg.releaseDate = cursor.getString(releaseDateColumnIndex);
			pkg.coverDate = cursor.getString(coverDateColumnIndex);
			pkg.newTagDate = cursor.getString(newTagDateColumnIndex);
			pkg.installTime = cursor.getString(installTimeColumnIndex);
			pkg.rank = cursor.getInt(rankColumnIndex);
			pkg.sendCount = cursor.getInt(sendCountColumnIndex);
			pkg.size = cursor.getString(sizeColumnIndex);
			pkg.reserved1 = cursor.getString(reserved1ColumnIndex);
			pkg.reserved2  = cursor.getString(reserved2ColumnIndex);
			pkg.reserved3  = cursor.getString(reserved3ColumnIndex);
			pkg.reserved4  = cursor.getString(reserved4ColumnIndex);
			pkg.reserved5 = cursor.getString(reserved5ColumnIndex);
			pkg.reserved6 = cursor.getString(reserved6ColumnIndex);
			pkg.reserved7 = cursor.getString(reserved7ColumnIndex);
			pkg.reserved8 = cursor.getString(reserved8ColumnIndex);
		}				
		return pkg;
		
	}
	
	/**
	 * Finds the package stored under this exact path. On an empty result moveToFirst leaves the
	 * cursor off any row, but getPackageFromCursor returns null because the count is 0.
	 */
	public static StickerPackage getPackageFromDatabase(String path) {
		
		StickerPackage pkg = null;
		Cursor cur = mContentResolver.query(
				StickerPackagesProvider.CONTENT_URI, 
				null, 
                "path" + "=" + "'" + String.valueOf(path).replace("'", "''") + "'",
                null, 
                null);
    	if (cur != null)
    	{
    		cur.moveToFirst();
    		pkg = getPackageFromCursor(cur);
    		cur.close();
    	}
		return pkg;
	}	
	
	/**
	 * Decodes the source, scales it so its longer side is 300 pixels, and flattens it onto white.
	 * It saves the result as JPEG quality 90 in the app's private files under fileName plus .jpg.
	 * For example, 600x400 becomes 300x200, and a 100x50 source is enlarged to 300x150.
	 */
	public static ShareFile prepareShareFile(String fileName, String srcFileName) {
		
		ShareFile shareFile = new ShareFile();
		shareFile.filename = fileName + ".jpg";
		
		InputStream is = null;
		
		// Source selection follows the same stickers prefix rule as readFile. If the source fails
		// to open, it is only logged.
		if (srcFileName.startsWith("stickers"))
		{
			try {
				is = mAssetManager.open(srcFileName);
			} catch (IOException e) {
				Log.e(TAG, "prepareShareFile:" + e.toString());
			}
		}
		else
		{
			try {
				is = new FileInputStream(srcFileName);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "prepareShareFile:" + e.toString());
			}
		}
		
		if (is != null)
		{
			OutputStream os = null;
			try {
				Bitmap image = BitmapFactory.decodeStream(is);
				if (image == null) {
					throw new IOException("cannot decode " + srcFileName);
				}
				int MAX_DIM = 300;
				int w = 0;
				int h = 0;
				int w1,h1;
				
				w1 = image.getWidth();
				h1 = image.getHeight();
				
				w = (w1 > h1) ? w1:h1;
				
				// The ratio maps the longer side to exactly MAX_DIM, and the casts truncate. A
				// 1000x333 source gives 300x99, because 99.9 is cut down to 99.
				float ratio = (float)MAX_DIM / w;
				
				w = (int)(ratio * w1);
				h = (int)(ratio * h1);
				
				Bitmap _image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				// Filling with white first makes transparent pixels come out white, since JPEG has
				// no alpha channel.
				_image.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(_image);
				Rect r1 = new Rect(0, 0, w1 - 1, h1 - 1);
				Rect r2 = new Rect(0, 0, w - 1, h - 1);				
				canvas.drawBitmap(image, r1, r2, new Paint(Paint.FILTER_BITMAP_FLAG));
				image.recycle();
				
				// openFileOutput with MODE_PRIVATE writes into getFilesDir and replaces any file
				// of the same name. That is why the returned path is built from getFilesDir.
				os = mContext.openFileOutput(shareFile.filename, Context.MODE_PRIVATE);
				_image.compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.flush();
				_image.recycle();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "prepareShareFile:" + e.toString());
				shareFile = null;
			} catch (IOException e) {
				Log.e(TAG, "prepareShareFile:" + e.toString());
				shareFile = null;
			}
			finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						Log.e(TAG, "prepareShareFile close os:" + e.toString());
						shareFile = null;
					}
				}
				
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "prepareShareFile close is:" + e.toString());
						shareFile = null;
					}
				}
			}		
		}		
		// The path is set even when the source could not be opened, so a non-null result does not
		// prove the file was written; a failed decode or write returns null.
		if (shareFile != null) {
			shareFile.path = mContext.getFilesDir() + "/" + shareFile.filename;
		}
		return shareFile;
	}


	/**
	 * Copies the source bytes unchanged into a new private file, so the copy keeps the source's
	 * format. The file is named share, then the time, then the source's extension.
	 */
	public static ShareFile prepareShareFile2(String fileName, String srcFileName) {
		
		// Every private file whose name begins with share is deleted first. After this call, the
		// only share file left is the one it creates.
		String fileList[] = mContext.fileList();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].startsWith("share")) {
				mContext.deleteFile(fileList[i]);
			}
		}
		
		ShareFile shareFile = new ShareFile();
		// The millisecond clock is cast to int, which keeps its low 32 bits, so the number in the
		// name can be negative. The extension includes the dot: stickers/a/b.gif gives .gif. A
		// path with no dot makes substring(-1) throw.
		long time = System.currentTimeMillis();
		int ind = srcFileName.lastIndexOf(".");
		String ext = srcFileName.substring(ind);
		shareFile.filename = "share" + (int) time + ext;
		
		InputStream is = null;
		
		if (srcFileName.startsWith("stickers"))
		{
			try {
				is = mAssetManager.open(srcFileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				is = new FileInputStream(srcFileName);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "prepareShareFile2" + e.toString());
			}
		}
		
		if (is != null)
		{
			OutputStream os = null;
			try {
				int justReadSize;
				final int BUFFER_SIZE = 2048;
				
				byte buffer[] = new byte[BUFFER_SIZE];
				
				os = mContext.openFileOutput(shareFile.filename, Context.MODE_PRIVATE);
				
				// Copies in 2048-byte chunks until read returns -1 at the end of the stream.
				while ((justReadSize = is.read(buffer, 0, BUFFER_SIZE)) != -1)
                {
                    os.write(buffer, 0, justReadSize);
                }
                
				os.flush();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				shareFile = null;
			} catch (IOException e) {
				e.printStackTrace();
				shareFile = null;
			}
			finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
						shareFile = null;
					}
				}
				
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						shareFile = null;
					}
				}
			}			
		}		
		if (shareFile != null) {
			shareFile.path = mContext.getFilesDir() + "/" + shareFile.filename;
		}
		return shareFile;
	}
	
	
	/**
	 * Uses the same cleanup and naming as prepareShareFile2. It decodes the image and writes it at
	 * its original size as JPEG quality 90 onto a white background.
	 */
	public static ShareFile prepareShareFile3(String srcFileName) {
		
		String fileList[] = mContext.fileList();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].startsWith("share")) {
				mContext.deleteFile(fileList[i]);
			}
		}
		
		ShareFile shareFile = new ShareFile();
		long time = System.currentTimeMillis();
		int ind = srcFileName.lastIndexOf(".");
		String ext = srcFileName.substring(ind);
		shareFile.filename = "share" + (int) time + ext;
		
		InputStream is = null;
		
		if (srcFileName.startsWith("stickers"))
		{
			try {
				is = mAssetManager.open(srcFileName);
			} catch (IOException e) {
				Log.e(TAG, "prepareShareFile3" + e.toString());
			}
		}
		else
		{
			try {
				is = new FileInputStream(srcFileName);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "prepareShareFile3" + e.toString());
			}
		}
		
		if (is != null)
		{
			OutputStream os = null;
			try {
				// A null decode result is turned into an IOException, so an undecodable file makes
				// the method return null instead of throwing.
				Bitmap image = BitmapFactory.decodeStream(is);
				if (image == null) {
					throw new IOException("cannot decode " + srcFileName);
				}
				int w = image.getWidth();
				int h = image.getHeight();
				
				Bitmap _image = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
				_image.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(_image);
				Rect r1 = new Rect(0, 0, w - 1, h - 1);
				Rect r2 = new Rect(0, 0, w - 1, h - 1);				
				canvas.drawBitmap(image, r1, r2, new Paint(Paint.FILTER_BITMAP_FLAG));
				
				os = mContext.openFileOutput(shareFile.filename, Context.MODE_PRIVATE);
				_image.compress(Bitmap.CompressFormat.JPEG, 90, os);
				
				os.flush();
				_image.recycle();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "prepareShareFile3" + e.toString());
				shareFile = null;
			} catch (IOException e) {
				Log.e(TAG, "prepareShareFile3" + e.toString());
				shareFile = null;
			}
			finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						Log.e(TAG, "prepareShareFile3 close os" + e.toString());
						shareFile = null;
					}
				}
				
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "prepareShareFile3 close is" + e.toString());
						shareFile = null;
					}
				}
			}		
		}		
		if (shareFile != null) {
			shareFile.path = mContext.getFilesDir() + "/" + shareFile.filename;
		}
		return shareFile;
	}
	
	
	/**
	 * Works like prepareShareFile3, but when isWhatsapp is true the image is scaled to 200 pixels
	 * high and centred on a white 600x300 canvas. Its width stays in proportion to the height.
	 * When isWhatsapp is false, the image is drawn at its own size.
	 */
	public static ShareFile prepareShareFile4(String srcFileName, boolean isWhatsapp) {
		
		String fileList[] = mContext.fileList();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].startsWith("share")) {
				mContext.deleteFile(fileList[i]);
			}
		}
		
		ShareFile shareFile = new ShareFile();
		long time = System.currentTimeMillis();
		int ind = srcFileName.lastIndexOf(".");
		String ext = srcFileName.substring(ind);
		shareFile.filename = "share" + (int) time + ext;
		
		InputStream is = null;
		
		if (srcFileName.startsWith("stickers"))
		{
			try {
				is = mAssetManager.open(srcFileName);
			} catch (IOException e) {
				Log.e(TAG, "prepareShareFile3" + e.toString());
			}
		}
		else
		{
			try {
				is = new FileInputStream(srcFileName);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "prepareShareFile3" + e.toString());
			}
		}
		
		if (is != null)
		{
			OutputStream os = null;
			try {
				Bitmap image = BitmapFactory.decodeStream(is);
				if (image == null) {
					throw new IOException("cannot decode " + srcFileName);
				}
				int srcW,srcH;
				int _w,_h;
				int w,h;
				
				srcW = _w = w = image.getWidth();
				srcH = _h = h = image.getHeight();
				
				if (isWhatsapp) {
					int W = 600;
					int H = 300;
					
					int H1 = 200;
					
					// Example: a 400x400 source gives ratio 0.5 and a 200x200 image whose
					// rectangle starts at (200,50). A source more than three times wider than it
					// is high scales wider than 600 pixels and is clipped at both sides.
					float ratio = (float)H1 / _h;
					w = (int)(_w * ratio);
					h = H1;
					
					_w = W;
					_h = H;
					
				}
				
				Bitmap _image = Bitmap.createBitmap(_w,_h, Bitmap.Config.ARGB_8888);
				_image.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(_image);
				// r1 uses srcW and srcH because w and h hold the scaled size after the isWhatsapp
				// branch.
				Rect r1 = new Rect(0, 0, srcW - 1, srcH - 1);
				Rect r2 = null;
				
				if (isWhatsapp) {
					r2 = new Rect((_w - w)/2, (_h - h)/2, (_w - w)/2 + w - 1, (_h - h)/2 + h - 1);
				} else {
					r2 = new Rect(0, 0, _w - 1, _h - 1);
				}
									
				canvas.drawBitmap(image, r1, r2, new Paint(Paint.FILTER_BITMAP_FLAG));
				
				os = mContext.openFileOutput(shareFile.filename, Context.MODE_PRIVATE);
				_image.compress(Bitmap.CompressFormat.JPEG, 90, os);
				
				os.flush();
				_image.recycle();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "prepareShareFile3" + e.toString());
				shareFile = null;
			} catch (IOException e) {
				Log.e(TAG, "prepareShareFile3" + e.toString());
				shareFile = null;
			}
			finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						Log.e(TAG, "prepareShareFile3 close os" + e.toString());
						shareFile = null;
					}
				}
				
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "prepareShareFile3 close is" + e.toString());
						shareFile = null;
					}
				}
			}		
		}		
		if (shareFile != null) {
			shareFile.path = mContext.getFilesDir() + "/" + shareFile.filename;
		}
		return shareFile;
	}	
	
	/**
	 * Deletes the package row and every sticker row with that package_path, then notifies both
	 * URIs. Files on disk are not touched; removeStickers handles those.
	 */
	public static void removePackageFromDatabase(String path) {
		Uri packageDel = StickerPackagesProvider.CONTENT_URI;
		Uri stickerDel = StickersProvider.CONTENT_URI;
		
		mContentResolver.delete(packageDel, "path" + "=" + "'" + String.valueOf(path).replace("'", "''") + "'",  null);
		mContentResolver.delete(stickerDel, "package_path" + "=" + "'" + String.valueOf(path).replace("'", "''") + "'",  null);

    	mContentResolver.notifyChange(packageDel, null);
    	mContentResolver.notifyChange(stickerDel, null);
	}
	
	/**
	 * Deletes the package's files and its sticker rows but keeps the package row. It removes the
	 * thumbnail files and folder first, then the names ImageFilter lists, then the package folder,
	 * and finally the rows whose package_path matches.
	 */
	public static void removeStickers(StickerPackage pkg) {
		String path = pkg.path;
		
		File dir = new File(path);
		File dirThumbnail = new File(path + "/thumbnail");
		
		
		// File.delete removes a folder only when it is empty, so the thumbnail folder is emptied
		// first. The package folder likewise stays if any file the filter did not list is still
		// inside.
		if (dirThumbnail.exists()) {
			String[] thumbnails = dirThumbnail.list();
			for (int i = 0; i < thumbnails.length;i++) {
				File f = new File(path + "/thumbnail/" + thumbnails[i]);
				if (!f.delete()) {
					Log.e(TAG, "thumbnail not deleted: " + path + "/thumbnail/" + thumbnails[i]);
				}
			}
			
			if (!dirThumbnail.delete()) {
				Log.e(TAG, "thumbnail dir not deleted: " + path + "/thumbnail");
			}
		}
		
		if (dir.exists())
		{
			ImageFilter filter = new ImageFilter();
			filter.addHiddenFile(pkg.cover1);
			
			String[] files = dir.list(filter);
			for (int i = 0; i < files.length; i++)
			{
				File f = new File(path + "/" + files[i]);
				if (!f.delete()) {
					Log.e(TAG, "sticker not deleted: " + path + "/" + files[i]);
				}
			}
			
			if (!dir.delete())
			{
				Log.e(TAG, "package dir not deleted: " + path);
			}
		}
		
				
		Uri stickerDel = StickersProvider.CONTENT_URI;		
		mContentResolver.delete(stickerDel, "package_path" + "=" + "'" + String.valueOf(path).replace("'", "''") + "'",  null);
    	mContentResolver.notifyChange(stickerDel, null);		
	}
	
	/**
	 * Returns true when at least one package row has exactly this path. Only the row count is
	 * checked; no column is read.
	 */
	public static boolean isPackageFoundInDb(String path) {
		Cursor cur = mContentResolver.query(StickerPackagesProvider.CONTENT_URI, null, 
                "path" + "=" + "'" + String.valueOf(path).replace("'", "''") + "'",
                null, 
                null);
		
		boolean isInstalled = false;
		
    	if (cur != null) {
			if (cur.getCount() >= 1)
				isInstalled = true;
    		cur.close();
    	}
    	
    	return isInstalled;
	}
		
}
