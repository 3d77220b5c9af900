/*
 * Opens the SQLite database "emoticon.db" at schema version 5 and defines the stickers and
 * packages tables, which are created on first open. On an upgrade to a higher version, all three
 * named tables are dropped and the two tables are built again, so stored rows do not survive a
 * version bump.
 */
package com.quanero.instaemoji3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	public static final String TAG = "DbHelper";

	private static final String DATABASE_NAME = "emoticon.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade wipes and rebuilds the tables.
	 */
	private static final int DATABASE_VERSION = 5;
	public static final String STICKER_PACKAGES_TABLE = "packages";
	public static final String STICKERS_TABLE = "stickers";
	public static final String HISTORY_TABLE = "history";

	/**
	 * Both statements use IF NOT EXISTS, so running this against a database that already has the
	 * tables leaves them, their columns and their rows untouched.
	 */
	private void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + STICKERS_TABLE + "("
        		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        		+ "package_path NVARCHAR, "
        		+ "file_name NVARCHAR, "
        		+ "thumbnail NVARCHAR, "
        		+ "is_favorite BOOLEAN, "
        		+ "send_time TIMESTAMP, "
        		+ "favorite_time NVARCHAR, "
        		+ "hash INTEGER, "
        		+ "reserved1 NVARCHAR, "
        		+ "reserved2 NVARCHAR, "
        		+ "reserved3 NVARCHAR, "
        		+ "reserved4 NVARCHAR, "
        		+ "reserved5 NVARCHAR, "
        		+ "reserved6 NVARCHAR, "
        		+ "reserved7 NVARCHAR, "
        		+ "reserved8 NVARCHAR"
        		+ ")");		

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + STICKER_PACKAGES_TABLE + "("
        		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        		+ "sn INTEGER, "
                + "name NVARCHAR, "
                + "name_CN NVARCHAR, "
                + "path NVARCHAR, "
                + "url NVARCHAR, "
                + "cover1 NVARCHAR, "
                + "cover1_url NVARCHAR, "
                + "cover2 NVARCHAR, "
                + "cover2_url NVARCHAR, "
                + "designer1 NVARCHAR, "
                + "designer1_url NVARCHAR, "
                + "designer2 NVARCHAR, "
                + "designer2_url NVARCHAR, "
                + "release_date NVARCHAR, "
                + "cover_date NVARCHAR, "
                + "new_tag_date NVARCHAR, "
                + "install_time NVARCHAR, "
                + "send_time TIMESTAMP, "
                + "send_count INTEGER, "
                + "size NVARCHAR, "
                + "rank INTEGER, "
                + "reserved1 NVARCHAR, "
                + "reserved2 NVARCHAR, "
                + "reserved3 NVARCHAR, "
                + "reserved4 NVARCHAR, "
                + "reserved5 NVARCHAR, "
                + "reserved6 NVARCHAR, "
                + "reserved7 NVARCHAR, "
                + "reserved8 NVARCHAR"
                + ")");
	}
	
	/**
	 * A null cursor factory makes SQLiteOpenHelper use its default cursors.
	 */
	public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		createTable(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// The drops must come before createTable; because of IF NOT EXISTS, the old tables and
		// their old column layout would otherwise be kept as they are.
		if (newVersion > oldVersion) {
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + STICKERS_TABLE);			
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + STICKER_PACKAGES_TABLE);
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);

			createTable(sqLiteDatabase);
		}
	}
}
