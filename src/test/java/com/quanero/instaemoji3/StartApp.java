package com.quanero.instaemoji3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run only on request (see README): starts the launcher activity as the host
 * would, prints what the main screen shows and writes a picture of it to target/start.png
 * (robolectric.properties sets the native graphics mode).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// When the server_address system property is set it replaces Host.CLOSED_SERVER; get()
		// takes the started activity out of the returned controller.
		Activity activity = Host.launch(System.getProperty("server_address", Host.CLOSED_SERVER), null).get();
		System.out.println("title: " + ((TextView) activity.findViewById(R.id.text_Title)).getText());
		for (String row : Host.packageRows(activity)) {
			System.out.println("package: " + row);
		}
		View window = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a width or height of zero makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target folder must exist, or FileOutputStream throws; quality 100 has no effect on
		// lossless PNG.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/start.png");
	}
}
