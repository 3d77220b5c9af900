/*
 * Drives MainActivity through the Host helpers and checks what it shows and starts, using
 * Robolectric shadows for dialogs, started intents and the package manager. The static helpers
 * open the first package row, read the grid adapter, tap a cell, read the preview bitmap, write a
 * column straight into the stickers provider, and register apps so that share and rating intents
 * can resolve. The tests check grid contents and their order, the favourite and recent lists, the
 * JPEG sent on share together with the recorded send time and share count, and the rating prompt
 * that the "share_count" value in the "analytics" preferences controls. Each grid checked here
 * ends in four placeholder cells.
 */
package com.quanero.instaemoji3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs 8 to 12: the sticker grid, favourites, sharing, recents and the rate-us prompt. */
@RunWith(RobolectricTestRunner.class)
public class StickerGridTest {
	/**
	 * Taps the first package row, whose sticker files live in the "faces" package folder that
	 * other tests write to.
	 */
	static MainActivity openFaces() throws Exception {
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		Host.tapRow(activity, 0);
		return activity;
	}

	static GridView grid(MainActivity activity) {
		return (GridView) activity.findViewById(R.id.StickerGrid);
	}

	/** The file names in the grid; placeholder cells show as null. */
	static List<String> gridNames(MainActivity activity) {
		ListAdapter adapter = grid(activity).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Reads items from the adapter rather than from the child views, so cells that are not
			// laid out still count.
			names.add(((Sticker) adapter.getItem(i)).fileName);
		}
		return names;
	}

	static void tapCell(MainActivity activity, int position) throws Exception {
		// getChildAt takes the index among laid-out children, so the cell must be on screen.
		grid(activity).getChildAt(position).performClick();
		Host.settle();
	}

	static Bitmap preview(MainActivity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.StickerPreview)).getDrawable()).getBitmap();
	}

	/**
	 * The selection updates each provider row with that file name, so tests can set times directly
	 * instead of depending on the clock.
	 */
	static void setColumn(String fileName, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		RuntimeEnvironment.getApplication().getContentResolver().update(StickersProvider.CONTENT_URI, values,
				"file_name = ?", new String[] {fileName});
	}

	/**
	 * The filter carries CATEGORY_DEFAULT because implicit intents resolve only to filters with
	 * that category; a null type or scheme leaves that part out, and a malformed MIME type is
	 * rethrown unchecked.
	 */
	static void registerApp(String packageName, String activityName, String action, String type, String scheme) {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(packageName, activityName);
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			if (type != null) {
				filter.addDataType(type);
			}
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException(e);
		}
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		packageManager.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void gridPreviewsTheTappedStickerAndLinksTheDesigner() throws Exception {
		MainActivity activity = openFaces();
		// Three stickers, then four placeholders.
		assertEquals(Arrays.asList("heart.png", "leaf.png", "smile.gif", null, null, null, null), gridNames(activity));
		// The first sticker, heart.png, is selected on opening.
		assertEquals("a png shows as a 120-pixel thumbnail", 120, preview(activity).getWidth());
		tapCell(activity, 2);
		assertEquals("a gif plays from its own 96-pixel bytes", 96, preview(activity).getWidth());
		tapCell(activity, 5);
		// Index 5 is a placeholder, so the gif from index 2 stays in the preview.
		assertEquals("placeholders are not selectable", 96, preview(activity).getWidth());

		assertEquals("Copyright © Quanero", Host.text(activity, R.id.FragmentStickers_CopyRight));
		Host.click(activity, R.id.FragmentStickers_CopyRight);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("https://example.com/designers/quanero"), web.getData());
	}

	@Test
	public void favouritesAreStoredAndListedNewestFirst() throws Exception {
		MainActivity activity = openFaces();
		// This favourites the selected heart.png, and the button then reads "Unfavorite".
		Host.click(activity, R.id.FragmentStickers_Image_Favorite);
		assertEquals("Unfavorite", Host.text(activity, R.id.FragmentStickers_Image_Favorite));
		// Back-dating heart.png puts leaf.png, favourited next, ahead of it however fine the clock
		// is.
		setColumn("heart.png", "favorite_time", "2001-01-01 00:00:00");
		tapCell(activity, 1);
		Host.click(activity, R.id.FragmentStickers_Image_Favorite);

		Host.click(activity, R.id.text_TabFavorites);
		assertEquals(Arrays.asList("leaf.png", "heart.png", null, null, null, null), gridNames(activity));
		// leaf.png is selected on the favourites tab, so this click unfavourites it and leaves
		// heart.png with one stored favourite.
		Host.click(activity, R.id.FragmentStickers_Image_Favorite);
		assertEquals(Arrays.asList("heart.png", null, null, null, null), gridNames(activity));
		assertEquals(1, StickerManager.getFavoriteStickers().size());
	}

	@Test
	public void shareSendsAJpegToThePickedAppAndRecordsTheSend() throws Exception {
		registerApp("com.example.mail", "com.example.mail.Compose", Intent.ACTION_SEND, "image/*", null);
		// The chat app is registered second, yet the assertion below expects it at index 0 of the
		// share grid.
		registerApp("com.whatsapp", "com.whatsapp.ContactPicker", Intent.ACTION_SEND, "image/*", null);
		MainActivity activity = openFaces();
		Host.click(activity, R.id.FragmentStickers_Image_Share);

		ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		GridView apps = (GridView) dialog.findViewById(R.id.gridViewShare);
		assertEquals(2, apps.getAdapter().getCount());
		apps.getAdapter().getView(0, null, apps).performClick();
		Host.settle();

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("the preferred chat app leads", "com.whatsapp", sent.getComponent().getPackageName());
		// The file is handed over as a content URI with a read grant, and it decodes as a 600x300
		// JPEG.
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("the picked app may read the private file", Intent.FLAG_GRANT_READ_URI_PERMISSION,
				sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		BitmapFactory.Options jpeg = new BitmapFactory.Options();
		BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream), null, jpeg);
		assertEquals("image/jpeg", jpeg.outMimeType);
		assertEquals(600, jpeg.outWidth);
		assertEquals(300, jpeg.outHeight);

		// The newest history entry's send time must equal the send time stored on its package.
		String sendTime = StickerManager.getStickersFromHistory().get(0).sendTime;
		assertNotNull(sendTime);
		assertEquals(sendTime, StickerManager.getPackageFromDatabase(Host.packagePath("faces")).sendTime);
		// A share that succeeds raises the count from 0 to 1.
		assertEquals(1, activity.getSharedPreferences("analytics", 0).getInt("share_count", 0));
	}

	@Test
	public void aStickerThatCannotBeDecodedIsNotSent() throws Exception {
		registerApp("com.whatsapp", "com.whatsapp.ContactPicker", Intent.ACTION_SEND, "image/*", null);
		MainActivity activity = openFaces();
		// heart.png, the selected sticker, is overwritten after the grid opens, so it is still
		// listed but cannot be decoded on share; no intent starts and the count stays at 0.
		java.nio.file.Files.write(new java.io.File(Host.packagePath("faces"), "heart.png").toPath(), new byte[] {1, 2, 3});
		Host.click(activity, R.id.FragmentStickers_Image_Share);
		GridView apps = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridViewShare);
		apps.getAdapter().getView(0, null, apps).performClick();
		Host.settle();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(0, activity.getSharedPreferences("analytics", 0).getInt("share_count", 0));
	}

	@Test
	public void recentsListsSentStickersMostRecentFirst() throws Exception {
		MainActivity activity = openFaces();
		// 2021 sorts before 2020 in the recents list, and leaf.png, with no send time set, is
		// absent.
		setColumn("heart.png", "send_time", "2020-01-01 00:00:00");
		setColumn("smile.gif", "send_time", "2021-01-01 00:00:00");
		Host.click(activity, R.id.text_TabRecents);
		assertEquals("Recents", Host.text(activity, R.id.text_Title));
		assertEquals(Arrays.asList("smile.gif", "heart.png", null, null, null, null), gridNames(activity));
	}

	@Test
	public void everyFifthShareAsksForARatingUntilRated() throws Exception {
		registerApp("com.android.vending", "com.android.vending.Details", Intent.ACTION_VIEW, null, "market");
		SharedPreferences analytics = RuntimeEnvironment.getApplication().getSharedPreferences("analytics", 0);
		// A count of 5 at launch brings up the prompt.
		analytics.edit().putInt("share_count", 5).commit();
		ActivityController<? extends android.app.Activity> controller = Host.launch(Host.CLOSED_SERVER, null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enjoying the stickers? Please rate us!", shadowOf(first).getMessage().toString());
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle();
		// Declining starts nothing.
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());

		analytics.edit().putInt("share_count", 10).commit();
		// At a count of 10, resuming shows a new dialog rather than the first one.
		controller.pause().resume();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(second != first);
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent store = shadowOf(controller.get()).getNextStartedActivity();
		// Rating opens the market URI for this app, aimed at the store package.
		assertEquals(Uri.parse("market://details?id=com.quanero.instaemoji3"), store.getData());
		assertEquals("com.android.vending", store.getPackage());

		analytics.edit().putInt("share_count", 15).commit();
		controller.pause().resume();
		// After rating, a count of 15 brings no new dialog, so the latest is still the second.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == second);
	}

	@Test
	public void ratingOpensTheWebPageWithoutAStoreApp() throws Exception {
		registerApp("com.example.browser", "com.example.browser.Main", Intent.ACTION_VIEW, null, "http");
		// With activity checking on, an intent that no registered app handles fails to start; only
		// http is handled here, and the test expects the store page over http.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		RuntimeEnvironment.getApplication().getSharedPreferences("analytics", 0).edit().putInt("share_count", 5).commit();
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.quanero.instaemoji3"),
				shadowOf(activity).getNextStartedActivity().getData());
	}
}
