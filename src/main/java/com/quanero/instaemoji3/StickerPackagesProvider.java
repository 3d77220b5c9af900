package com.quanero.instaemoji3;

import android.net.Uri;

/**
 * Content provider over the packages table; it shares StickersProvider's transaction handling
 * and logging, on the same database file.
 */
public class StickerPackagesProvider extends StickersProvider {
	public static final String AUTHORITY = "com.quanero.instaemoji3.packages";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Only the table differs from StickersProvider, so every query and change here goes to the
	 * packages table.
	 */
	@Override
	String getTable() {
		return DbHelper.STICKER_PACKAGES_TABLE;
	}
}
