/*
 * Shows the app's version name on an about screen: onCreate inflates the layout and puts the
 * versionName of the package "com.quanero.instaemoji3", read through the package manager, into its
 * version text view.
 */
package com.quanero.instaemoji3;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class AboutActivity extends Activity {
	static final String TAG = "AboutActivity";
	
    static TextView textViewVersion;
	
    public static String getVerName(Context context) {
        String verName = "";
        try {
        	// If the lookup throws NameNotFoundException, the error is logged and the initial
        	// empty string is returned, so the text view shows nothing.
        	verName = context.getPackageManager().getPackageInfo(
                    "com.quanero.instaemoji3", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
        }
        return verName;
    }	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		textViewVersion = (TextView) findViewById(R.id.textViewVersion);

		textViewVersion.setText(getVerName(this));
	}
}
