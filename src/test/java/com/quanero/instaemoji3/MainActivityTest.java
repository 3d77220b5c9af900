/*
 * Launches MainActivity through Host, either at the closed address, where the built-in Faces
 * package is the only row, or at the stub server, which adds the online Animals package. The tests
 * then check tab labels, titles, list rows, the database and files under the stickers folder. The
 * state tests drive the ActivityController through recreate, pause and saveInstanceState. The ad
 * test fires the banner's listener by reflection and rotates the shadow display.
 */
package com.quanero.instaemoji3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 4, 16 and 17: the main screen, the package list and navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static int settingsIcon(MainActivity activity) {
		// Compound drawables come in the order left, top, right, bottom, so index 1 is the tab's
		// top icon; its source resource id tells the red-dot variant apart.
		Drawable top = ((TextView) activity.findViewById(R.id.text_TabSettings)).getCompoundDrawables()[1];
		return shadowOf(top).getCreatedFromResId();
	}

	@Test
	public void startShowsTabsTitleAndPackageList() throws Exception {
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		assertEquals(Arrays.asList("Stickers", "Favorites", "Recents", "Settings"), Arrays.asList(
				Host.text(activity, R.id.text_TabStickers), Host.text(activity, R.id.text_TabFavorites),
				Host.text(activity, R.id.text_TabRecents), Host.text(activity, R.id.text_TabSettings)));
		assertEquals("Stickers", Host.text(activity, R.id.text_Title));
		assertEquals(View.GONE, activity.findViewById(R.id.text_Back).getVisibility());
		assertTrue(activity.findViewById(R.id.Package_List).isShown());
		Host.click(activity, R.id.text_TabRecents);
		assertEquals("Recents", Host.text(activity, R.id.text_Title));
		Host.click(activity, R.id.text_TabStickers);
		// After leaving for Recents and coming back, the list still holds only the built-in
		// package.
		assertEquals(Collections.singletonList("Faces"), Host.packageRows(activity));
	}

	@Test
	public void firstStartInstallsTheBuiltInPackage() throws Exception {
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		String path = Host.packagePath("faces");
		StickerPackage faces = StickerManager.getPackageFromDatabase(path);
		assertNotNull(faces.installTime);
		// The install is expected to record the cover file name and copy that file into the
		// package folder.
		assertEquals("faces_cover.png", faces.cover2);
		assertTrue(new File(path, "faces_cover.png").isFile());
		assertEquals(3, StickerManager.getStickersOfPackage(path).size());
		assertEquals("built-in rows have no Download or Remove",
				Collections.singletonList("Faces"), Host.packageRows(activity));
	}

	@Test
	public void onlineUpdateAddsOnlinePackagesOnceAndFlagsTheNewApp() throws Exception {
		Host.startStubServer();
		MainActivity activity = Host.start(Host.STUB_SERVER);
		// The online package is listed with a Download action and its cover fetched, while the
		// built-in one has no action.
		assertEquals(Arrays.asList("Animals [Download]", "Faces"), Host.packageRows(activity));
		assertTrue(new File(Host.packagePath("animals"), "animals_cover.png").isFile());
		assertEquals(R.drawable.ic_settings_red_dot, settingsIcon(activity));

		// packages.xml fetches are counted before a second start; an unchanged count means the
		// second start fetched the list again zero times.
		int fetched = Collections.frequency(Host.sRequests, "/instaemoji/packages.xml");
		Host.start(Host.STUB_SERVER);
		assertEquals(fetched, Collections.frequency(Host.sRequests, "/instaemoji/packages.xml"));
	}

	@Test
	public void aPackageListSentWithoutLengthLeavesTheLocalOneAlone() throws Exception {
		Host.startStubServer();
		// The stub server sends this path without Content-Length; the app is expected to keep its
		// local list at version 1.0 with Faces as the sole row. The finally block clears the set
		// so other tests get lengths again.
		Host.sNoLength.add("/instaemoji/packages.xml");
		try {
			MainActivity activity = Host.start(Host.STUB_SERVER);
			assertEquals(Collections.singletonList("Faces"), Host.packageRows(activity));
			assertEquals(1.0f, new PackageListParser(Host.packagePath("packages.xml")).getListVersion(), 0f);
		} finally {
			Host.sNoLength.clear();
		}
	}

	@Test
	public void packageListFollowsTheDatabaseNewestFirst() throws Exception {
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		StickerPackage zoo = new StickerPackage();
		zoo.name = "Zoo";
		zoo.name_cn = "动物园";
		zoo.url = "http://127.0.0.1:9/zoo.zip";
		zoo.path = Host.packagePath("zoo");
		zoo.size = "9 KB";
		// A send time of today puts Zoo above Faces, and today's release and new-tag dates give it
		// the NEW mark.
		zoo.sendTime = today + " 00:00:00";
		zoo.releaseDate = today;
		zoo.newTagDate = today;
		StickerManager.addPackageToDatabase(zoo);
		Host.settle();

		assertEquals(Arrays.asList("Zoo [Download]", "Faces"), Host.packageRows(activity));
		View row = Host.row(activity, 0);
		assertEquals("9 KB", ((TextView) row.findViewById(R.id.ListItemPackageSize)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ListItemNew).getVisibility());
		assertEquals(View.GONE, Host.row(activity, 1).findViewById(R.id.ListItemNew).getVisibility());
		Locale locale = Locale.getDefault();
		try {
			// Under the Chinese default locale the rows show name_cn; the old locale is put back
			// in finally so later tests see their usual names.
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			assertEquals(Arrays.asList("动物园 [Download]", "笑脸"), Host.packageRows(activity));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void backLeavesTheGridAndStateSurvivesRecreation() throws Exception {
		ActivityController<? extends android.app.Activity> controller = Host.launch(Host.CLOSED_SERVER, null);
		MainActivity activity = (MainActivity) controller.get();
		Host.tapRow(activity, 0);
		Host.click(activity, R.id.text_TabFavorites);
		// Recreation must keep both the selected tab and the package that was open in the Stickers
		// tab.
		controller.recreate();
		Host.settle();
		activity = (MainActivity) controller.get();
		assertEquals("Favorites", Host.text(activity, R.id.text_Title));

		Host.click(activity, R.id.text_TabStickers);
		assertEquals("the open package comes back", "Faces", Host.text(activity, R.id.text_Title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_Back).getVisibility());
		// Back is sent as a down and an up key event; it is expected to close the grid, not finish
		// the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.settle();
		assertEquals("Stickers", Host.text(activity, R.id.text_Title));
		assertTrue(activity.findViewById(R.id.Package_List).isShown());
		assertFalse(activity.isFinishing());

		Host.tapRow(activity, 0);
		Host.click(activity, R.id.text_Back);
		assertEquals("Stickers", Host.text(activity, R.id.text_Title));
		assertEquals(View.GONE, activity.findViewById(R.id.text_Back).getVisibility());
	}

	@Test
	public void tabsStillOpenAfterTheStateWasSaved() throws Exception {
		ActivityController<? extends android.app.Activity> controller = Host.launch(Host.CLOSED_SERVER, null);
		MainActivity activity = (MainActivity) controller.get();
		// Each tab click after the state is saved is still expected to switch the title to that
		// tab's label.
		controller.pause().saveInstanceState(new Bundle());
		for (int tab : new int[] {R.id.text_TabFavorites, R.id.text_TabRecents, R.id.text_TabSettings}) {
			Host.click(activity, tab);
			assertEquals(Host.text(activity, tab), Host.text(activity, R.id.text_Title));
		}
	}

	@Test
	public void adBannerShowsOnceLoadedInPortraitOnly() throws Exception {
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		View adView = activity.findViewById(R.id.adView);
		assertEquals(View.GONE, adView.getVisibility());

		((AdListener) ReflectionHelpers.getField(adView, "mAdListener")).onAdLoaded();
		assertEquals(View.VISIBLE, adView.getVisibility());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		activity.onConfigurationChanged(new Configuration());
		assertEquals(View.GONE, adView.getVisibility());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		activity.onConfigurationChanged(new Configuration());
		assertEquals(View.VISIBLE, adView.getVisibility());

		// The PopupMenu is there only to supply a Menu object for onCreateOptionsMenu.
		PopupMenu menu = new PopupMenu(activity, adView);
		assertTrue(activity.onCreateOptionsMenu(menu.getMenu()));
	}
}
