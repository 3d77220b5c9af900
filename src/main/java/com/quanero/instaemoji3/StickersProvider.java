/*
 * Exposes one SQLite table of stickers through a content provider. onCreate opens a writable
 * database once, and every operation then runs against DbHelper.STICKERS_TABLE; the URI is used
 * only to build the URI that insert returns. Each operation runs inside its own transaction, which
 * is marked successful only when the SQLite call returns. SQLite errors are logged and reported as
 * 0 or null instead of being thrown.
 */
package com.quanero.instaemoji3;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

public class StickersProvider extends ContentProvider {
	private final String TAG = "StickersProvider";
	public static final String AUTHORITY = "com.quanero.instaemoji3.stickers";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * Column names for callers building projections, selections and ContentValues.
	 */
	public static final String ID = "_id";
	public static final String HASH = "hash";
	public static final String FILE_NAME = "file_name";
	public static final String PACKAGE_PATH = "package_path";
	public static final String THUMBNAIL = "thumbnail";
	public static final String IS_FAVORITE = "is_favorite";
	public static final String FAVORITE_TIME = "favorite_time";
	public static final String SEND_TIME = "send_time";
	public static final String RESERVED1 = "reserved1";
	public static final String RESERVED2 = "reserved2";
	public static final String RESERVED3 = "reserved3";
	public static final String RESERVED4 = "reserved4";
	public static final String RESERVED5 = "reserved5";
	public static final String RESERVED6 = "reserved6";
	public static final String RESERVED7 = "reserved7";
	public static final String RESERVED8 = "reserved8";
	
	private DbHelper mDbHelper;
	/**
	 * Opened in onCreate and shared by every operation for the provider's lifetime.
	 */
	private SQLiteDatabase mDb;
	
	public StickersProvider() {
	}

	String getTable() {
		return DbHelper.STICKERS_TABLE;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = 0;
		// If the delete throws, the transaction ends unmarked and is rolled back, and 0 is
		// returned.
		mDb.beginTransaction();
		try
		{
			try
			{
				ret = mDb.delete(getTable(), selection, selectionArgs);
				mDb.setTransactionSuccessful();
			}
			catch(SQLiteException e)
			{
				Log.e(TAG, "update e = " + e.toString());
			}            
		} 
		finally 
		{
			try
			{
				// Ending the transaction is guarded too, so an error there is logged rather than
				// thrown to the caller.
				mDb.endTransaction();
			}
			catch(SQLiteException e)
			{
				Log.e(TAG, "delete, e = " + e.getMessage());
			}
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ret = null;
		mDb.beginTransaction();
		try
		{
			try
			{
				long rowID = mDb.insert(getTable(), null, values);
				if(rowID >= 0)
				{
					ret = ContentUris.withAppendedId(uri, rowID);
				}
				mDb.setTransactionSuccessful();
			}
			catch(SQLiteException e)
			{
				Log.e(TAG, "query e = " + e.toString());
			}            
		} 
		finally 
		{
			try
			{
				mDb.endTransaction();
			}
			catch(SQLiteException e)
			{
				Log.e(TAG, "insert, e = " + e.getMessage());
			}
		}
		return ret;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		int ret = 0;
		// The outer transaction wraps each insert's own nested transaction, so all rows are
		// committed or rolled back together when it ends.
		mDb.beginTransaction();
		try 
		{
			try 
			{
				int numValues = values.length;
				ret = numValues;
				for (int i = 0; i < numValues; i++) 
				{
					insert(uri, values[i]);
				}
				mDb.setTransactionSuccessful();
			} 
			catch (SQLiteException e)
			{
				Log.e(TAG, "bulkInsert, e = " + e.getMessage());
			}
		} 
		finally 
		{
			try 
			{
				mDb.endTransaction();
			}
			catch (SQLiteException e)
			{
				Log.e(TAG, "bulkInsert, e = " + e.getMessage());
			}
		}
		return ret;
	}

	@Override
	public boolean onCreate()
	{
		mDbHelper = new DbHelper(getContext());
		// The database is opened here, so every other method relies on onCreate having run and mDb
		// being set.
		mDb = mDbHelper.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor ret = null;
		mDb.beginTransaction();
		try
		{
			try
			{
				// The cursor is returned after the transaction has ended; on an SQLite error the
				// result is null.
				ret = mDb.query(getTable(), projection,
								selection, selectionArgs, null, null, sortOrder);
				mDb.setTransactionSuccessful();
			}
			catch(SQLiteException e)
			{
				Log.e(TAG, "query e = " + e.toString());
			}            
		} 
		finally 
		{
			try
			{
				mDb.endTransaction();
			}
			catch(SQLiteException e)
			{
				Log.e(TAG, "query, e = " + e.getMessage());
			}
		}
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int ret = 0;
		mDb.beginTransaction();
		try
		{
			try
			{
				// ret holds the number of rows changed, or 0 when the update throws and its
				// transaction rolls back.
				ret = mDb.update(getTable(), values, selection, selectionArgs);
				mDb.setTransactionSuccessful();
			}
			catch(SQLiteException e)
			{
				Log.e(TAG, "update e = " + e.toString());
			}            
		} 
		finally 
		{
			try
			{
				mDb.endTransaction();
			}
			catch(SQLiteException e)
			{
				Log.e(TAG, "update, e = " + e.getMessage());
			}
		}
		return ret;
	}

}
