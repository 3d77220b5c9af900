/*
 * Reads the root element of an XML settings file and keeps its attributes in static fields, which
 * the getters return to any caller in the process. init opens the file, skips to the first element
 * and, only when that element is online_parameters, copies its version, package name, description
 * and application versions, ads URL and titles, and a further URL. Nothing below the root is read.
 * Until init runs, and for any value it could not set, the getters return the defaults below or
 * whatever an earlier init left.
 */
package com.quanero.instaemoji3;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OnlineParametersParser {
	private static final String TAG = "OnlineParametersParser";
	private static XmlPullParser mXmlParser = null;
	private static float mVersion = 1.0f;
	
	private static String mApplicationPackageName = "com.quanero.instaemoji3";
	private static float mPackageDescriptionVersion = 1.2f;
	private static float mApplicationVersion = 1.0f;
	private static String mMyAdsUrl = null;
	private static String mMyAdsTitle = null;
	private static String mMyAdsTitleCN = null;
	private static String mSlickDroidUrl = null;
	
	public static void init(String onlineParametersXmlPath) {
		InputStream is = null;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// Reset before anything is read, so a file that cannot be opened or has another root
			// reports version 0.0, while the other fields keep their earlier values.
			mVersion = 0.0f;
			mXmlParser = parserFactory.newPullParser();
			File onlineParametersXml = new File(onlineParametersXmlPath);
			// The stream is closed when init returns; the parser is not read after that.
			is = new BufferedInputStream(new FileInputStream(onlineParametersXml));
			mXmlParser.setInput(is, "UTF-8");
			int eventType = mXmlParser.getEventType();
			// A parser that was just given its input reports START_DOCUMENT; anything else ends
			// init without reading.
			if(eventType != XmlPullParser.START_DOCUMENT) {
				return;
			}
			// Advances until the first element or the end of the document; an empty document
			// reaches END_DOCUMENT and init returns.
			eventType = mXmlParser.next();
			while(eventType != XmlPullParser.START_TAG
				  &&
				  eventType != XmlPullParser.END_DOCUMENT) {
				eventType = mXmlParser.next();
			}
			if(eventType == XmlPullParser.START_TAG) {
				// Any other root name leaves every field except the version untouched.
				if(!mXmlParser.getName().equals("online_parameters")) {
					return;
				}
			}
			else {
				return;
			}
			// Each numeric attribute is parsed on its own, so one bad or absent number leaves only
			// that field at its previous value and the later attributes are still read.
			try {
				// For version="1.5" this stores 1.5; without the attribute parseFloat receives
				// null and throws NullPointerException, which is caught below.
				mVersion = Float.parseFloat(mXmlParser.getAttributeValue(null, "version"));
				Log.d(TAG, "version = " + mVersion);
			}
			catch(NumberFormatException | NullPointerException e) {
				Log.e(TAG, "version error" + e.getMessage());
			}
			// String attributes are copied without checks, so an absent attribute sets the field
			// to null and replaces its default.
			mApplicationPackageName = mXmlParser.getAttributeValue(null, "application_package_name");
			Log.d(TAG, "application_package_name = " + mApplicationPackageName);
			try {
				mPackageDescriptionVersion = Float.parseFloat(mXmlParser.getAttributeValue(null, "package_description_version"));
				Log.d(TAG, "package_description_version = " + mPackageDescriptionVersion);
			}
			catch(NumberFormatException | NullPointerException e) {
				Log.e(TAG, "package_description_version error" + e.getMessage());
			}
			try {
				mApplicationVersion = Float.parseFloat(mXmlParser.getAttributeValue(null, "application_version"));
				Log.d(TAG, "application_version = " + mApplicationVersion);
			}
			catch(NumberFormatException | NullPointerException e) {
				Log.e(TAG, "application_version error" + e.getMessage());
			}
			mMyAdsUrl = mXmlParser.getAttributeValue(null, "my_ads_url");
			Log.d(TAG, "my_ads_url = " + mMyAdsUrl);
			mMyAdsTitle = mXmlParser.getAttributeValue(null, "my_ads_title");
			Log.d(TAG, "my_ads_title = " + mMyAdsTitle);
			mMyAdsTitleCN = mXmlParser.getAttributeValue(null, "my_ads_title_CN");
			Log.d(TAG, "my_ads_title_CN = " + mMyAdsTitleCN);
			mSlickDroidUrl = mXmlParser.getAttributeValue(null, "slickdroid_url");
			Log.d(TAG, "slickdroid_url = " + mSlickDroidUrl);
		}
		catch (XmlPullParserException e) {
			Log.e(TAG, "PackageListParser:" + e.toString());
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, "PackageListParser:" + e.toString());
		}
		catch (IOException e) {
			Log.e(TAG, "PackageListParser:" + e.toString());
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "close:" + e.toString());
				}
			}
		}
	}
	
	/**
	 * Returns the root's version after a successful init, and 0.0 after one that reached no
	 * readable version.
	 */
	public static float getVersion() {
		return mVersion;
	}

	public static String getApplicationPackageName() {
		return mApplicationPackageName;
	}

	public static float getPackageDescriptionVersion() {
		return mPackageDescriptionVersion;
	}

	public static float getApplicationVersion() {
		return mApplicationVersion;
	}

	public static String getMyAdsTitle() {
		return mMyAdsTitle;
	}

	public static String getMyAdsTitleCN() {
		return mMyAdsTitleCN;
	}

	public static String getMyAdsUrl() {
		return mMyAdsUrl;
	}

	public static String getSlickDroidUrl() {
		return mSlickDroidUrl;
	}
}
