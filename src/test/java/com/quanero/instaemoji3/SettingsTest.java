/*
 * Opens the Settings tab and checks which rows show and what each row's click starts, read from
 * the activity shadow. The first test gets its parameters from the stub server. The second writes
 * online_parameters.xml into the cache folder and calls init on it before a start at the closed
 * address. The About test builds AboutActivity from the intent the click produced.
 */
package com.quanero.instaemoji3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: the Settings tab and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static Uri openedBy(MainActivity activity, int row) throws Exception {
		Host.click(activity, row);
		// getNextStartedActivity takes the intent off the queue, so each call returns the start
		// made by that click.
		return shadowOf(activity).getNextStartedActivity().getData();
	}

	private static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void settingsFollowTheOnlineParameters() throws Exception {
		Host.startStubServer();
		MainActivity activity = Host.start(Host.STUB_SERVER);
		Host.click(activity, R.id.text_TabSettings);
		assertEquals("Settings", Host.text(activity, R.id.text_Title));
		assertEquals("1.0", Host.text(activity, R.id.Settings_Text_Version));
		assertEquals(View.VISIBLE, visibility(activity, R.id.Settings_Image_UpdateRedDot));
		assertEquals("More sticker apps", Host.text(activity, R.id.Settings_Text_MyAds));
		assertEquals(View.VISIBLE, visibility(activity, R.id.Layout_SlickDroid));
		assertEquals("no floating window from SDK 21 on", View.GONE,
				visibility(activity, R.id.Layout_EnableFloatingWindow));

		// Update and Rate us both open the app's own store page, My ads another app's page, and
		// the SlickDroid row a web address.
		assertEquals(Uri.parse("market://details?id=com.quanero.instaemoji3"), openedBy(activity, R.id.Layout_Update));
		assertEquals(Uri.parse("market://details?id=com.quanero.instaemoji3"), openedBy(activity, R.id.Layout_RateUs));
		assertEquals(Uri.parse("market://details?id=com.quanero.moreapps"), openedBy(activity, R.id.Layout_MyAds));
		assertEquals(Uri.parse("https://example.com/slickdroid"), openedBy(activity, R.id.Layout_SlickDroid));
	}

	@Test
	public void withoutANewerAppUpdateToastsAndTheLinkRowsHide() throws Exception {
		File parameters = new File(RuntimeEnvironment.getApplication().getCacheDir(), "online_parameters.xml");
		try (FileWriter out = new FileWriter(parameters)) {
			out.write("<online_parameters version=\"1.0\" package_description_version=\"1.0\" application_version=\"1.0\" />");
		}
		// application_version matches the installed "1.0", so no update is flagged; with no ads or
		// SlickDroid urls those rows are expected to hide.
		OnlineParametersParser.init(parameters.getPath());
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		Host.click(activity, R.id.text_TabSettings);
		assertEquals(View.INVISIBLE, visibility(activity, R.id.Settings_Image_UpdateRedDot));
		assertEquals(View.GONE, visibility(activity, R.id.Layout_MyAds));
		assertEquals(View.GONE, visibility(activity, R.id.Layout_SlickDroid));
		Host.click(activity, R.id.Layout_Update);
		assertEquals("You already have the latest version", ShadowToast.getTextOfLatestToast());
		// The toast is expected in place of opening the store, so nothing is started.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheVersionName() throws Exception {
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		Host.click(activity, R.id.text_TabSettings);
		Host.click(activity, R.id.Layout_About);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// The About screen is built from the intent the click produced, to read the version it
		// shows.
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("1.0", Host.text(screen, R.id.textViewVersion));
	}
}
