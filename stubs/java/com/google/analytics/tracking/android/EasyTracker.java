/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves. No analytics service
 * is here: it logs activity starts and stops, and nothing leaves the device.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker sInstance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getLocalClassName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getLocalClassName());
	}
}
