/*
 * Stand-in for AdMob's AdRequest, which no registry serves. No ad service is here to take the
 * targeting, so the builder keeps none of it.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final int GENDER_FEMALE = 2;

	public static class Builder {
		public Builder setGender(int gender) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
