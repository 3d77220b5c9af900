/*
 * Reads a package list XML file as a stream of sticker package records. The constructor opens the
 * file, moves to the first element and, if it is package_list, reads its version. Each getNext
 * call then pulls the next element from the same parser and turns a sticker_package element into a
 * StickerPackage. The parser keeps its position between calls, so records come back in document
 * order, and the constructor must run before any getNext.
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

public class PackageListParser {
	private final String TAG = "PackageListParser";
	private float mListVersion;
	/**
	 * Holds the read position shared by the constructor and every getNext call.
	 */
	private XmlPullParser mXmlParser = null;
	
	public PackageListParser(String packageListXmlPath) {
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// Reset before reading, so a missing file or a wrong root leaves getListVersion at
			// 0.0.
			mListVersion = 0.0f;
			mXmlParser = parserFactory.newPullParser();
			File packageListXml = new File(packageListXmlPath);
			InputStream is = new BufferedInputStream(new FileInputStream(packageListXml));
			mXmlParser.setInput(is, "UTF-8");
			int eventType = mXmlParser.getEventType();
			if(eventType != XmlPullParser.START_DOCUMENT) {
				return;
			}
			eventType = mXmlParser.next();
			while(eventType != XmlPullParser.START_TAG
				  &&
				  eventType != XmlPullParser.END_DOCUMENT) {
				eventType = mXmlParser.next();
			}
			if(eventType == XmlPullParser.START_TAG) {
				// A root with another name returns with the parser still on that element, so a
				// later getNext continues from there.
				if(!mXmlParser.getName().equals("package_list")) {
					return;
				}
			}
			else {
				return;
			}
			// A version attribute that is absent or not a number leaves the version at 0.0.
			try {
				mListVersion = Float.parseFloat(mXmlParser.getAttributeValue(null, "version"));
			}
			catch (NumberFormatException | NullPointerException e) {
				Log.e(TAG, "PackageListParser version:" + e.toString());
			}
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
	}
	
	public float getListVersion() {
		return mListVersion;
	}
	
	/**
	 * Returns null at the end of the document, for any element not named sticker_package, and on
	 * every error, so a loop that stops on null also stops at the first other element. Each call
	 * advances past one start tag.
	 */
	public StickerPackage getNext() {
		StickerPackage packageInfo = null;
		try {
			int eventType = mXmlParser.next();
			while(eventType != XmlPullParser.START_TAG
				  &&
				  eventType != XmlPullParser.END_DOCUMENT) {
				eventType = mXmlParser.next();
			}
			if(eventType == XmlPullParser.START_TAG) {
				if(mXmlParser.getName().equals("sticker_package")) {
					packageInfo = new StickerPackage();
					// sn and rank must be integer attributes: an absent or non-numeric value
					// throws, and the generic catch below turns it into null. For sn="3" rank="10"
					// the record gets 3 and 10.
					packageInfo.sn = Integer.parseInt(mXmlParser.getAttributeValue(null, "sn"));
					packageInfo.name = mXmlParser.getAttributeValue(null, "name");
					packageInfo.name_cn = mXmlParser.getAttributeValue(null, "name_cn");
					packageInfo.url = mXmlParser.getAttributeValue(null, "url");
					// Fields with no attribute in the list start empty: null strings and a send
					// count of zero.
					packageInfo.path = null;
					packageInfo.cover1 = null;
					packageInfo.cover1url = mXmlParser.getAttributeValue(null, "cover1_url");
					packageInfo.cover2 = null;
					packageInfo.cover2url = mXmlParser.getAttributeValue(null, "cover2_url");
					packageInfo.designer1 = mXmlParser.getAttributeValue(null, "designer1");
					packageInfo.designer1_web = mXmlParser.getAttributeValue(null, "designer1_web");
					packageInfo.designer2 = mXmlParser.getAttributeValue(null, "designer2");
					packageInfo.designer2_web = mXmlParser.getAttributeValue(null, "designer2_web");
					packageInfo.sendTime = null;
					packageInfo.releaseDate = mXmlParser.getAttributeValue(null, "release_date");
					packageInfo.newTag = mXmlParser.getAttributeValue(null, "newTag");
					packageInfo.installTime = null;
					packageInfo.rank = Integer.parseInt(mXmlParser.getAttributeValue(null, "rank"));
					packageInfo.sendCount = 0;
					packageInfo.size = mXmlParser.getAttributeValue(null, "size");
					packageInfo.reserved1 = null;
					packageInfo.reserved2 = null;
					packageInfo.reserved3 = null;
					packageInfo.reserved4 = null;
					packageInfo.reserved5 = null;
					packageInfo.reserved6 = null;
					packageInfo.reserved7 = null;
					packageInfo.reserved8 = null;
				}
			}
			else if(eventType == XmlPullParser.END_TAG) {
				mXmlParser.getName();
			}
		}
		catch (XmlPullParserException e) {
			Log.e(TAG, "getNext XmlPullParserException:" + e.toString());
		}
		catch (IOException e) {
			Log.e(TAG, "getNext IOException:" + e.toString());
		}
		catch (Exception e) {
			Log.e(TAG, "getNext Exception:" + e.toString());
			packageInfo = null;
		}
		return packageInfo;
	}
}
