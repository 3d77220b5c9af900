/*
 * Stand-in for Google Analytics v3's Tracker, which no registry serves. send logs the hit;
 * nothing leaves the device.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private static final String TAG = "Tracker";
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.d(TAG, mTrackingId + " " + params);
	}
}
