/*
 * Stand-in for AdMob's AdView, which no registry serves. No ad service is here, so loadAd never
 * delivers an ad and the listener is never called; the banner stays as its activity leaves it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = "AdView";
	private AdListener mAdListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		Log.d(TAG, "loadAd: no ad service, no ad");
	}

	public void destroy() {
		mAdListener = null;
	}
}
