/*
 * Stand-in for AdMob's AdListener, which no registry serves: empty callbacks to override.
 */
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
