/*
 * Checks the rules behind the package list. Packages are written straight into the database
 * through StickerManager, and the NEW marks are then read off the shown rows. The rate dialog is
 * driven by setting the analytics counters before a pause and resume. DownloadTaskManager's
 * registry is exercised with DownloadTask objects that are never executed. Dates are yyyy-MM-dd
 * strings counted back from today, so the day windows hold on whatever day the tests run.
 */
package com.quanero.instaemoji3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules behind the package list: the NEW mark, the rate-us rotation and download tasks. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
	private static String daysAgo(int days) {
		// The L keeps the product a long; as an int it would overflow from 25 days on, since 25 ×
		// 86,400,000 = 2,160,000,000 is above 2,147,483,647.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	private static void addPackage(String name, String sendTime, String coverDate, String newTagDate, String releaseDate) {
		StickerPackage pack = new StickerPackage();
		pack.name = name;
		// Port 9 has no listener, so none of these packages can download.
		pack.url = "http://127.0.0.1:9/" + name + ".zip";
		pack.path = Host.packagePath(name);
		pack.sendTime = sendTime;
		pack.coverDate = coverDate;
		pack.newTagDate = newTagDate;
		pack.releaseDate = releaseDate;
		StickerManager.addPackageToDatabase(pack);
	}

	@Test
	public void newMarkNeedsARecentCoverOrTagAndARecentRelease() throws Exception {
		MainActivity activity = Host.start(Host.CLOSED_SERVER);
		// The sendTime values put the rows in the order cover, oldcover, tag, oldrelease, which
		// the loop relies on. The cases mark the windows: a 0-day cover counts and a 10-day one
		// does not, a 9-day tag counts, and a 19-day release counts while a 20-day one does not.
		addPackage("cover", "2030-01-04", daysAgo(0), null, daysAgo(19));
		addPackage("oldcover", "2030-01-03", daysAgo(10), null, daysAgo(0));
		addPackage("tag", "2030-01-02", null, daysAgo(9), daysAgo(19));
		addPackage("oldrelease", "2030-01-01", null, daysAgo(0), daysAgo(20));
		Host.settle();
		List<String> marked = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			View row = Host.row(activity, i);
			if (row.findViewById(R.id.ListItemNew).getVisibility() == View.VISIBLE) {
				marked.add(Host.packageRows(activity).get(i));
			}
		}
		assertEquals(Arrays.asList("cover [Download]", "tag [Download]"), marked);
	}

	@Test
	public void rateUsMessagesRotateEveryFiveShares() throws Exception {
		String[] expected = {"Thanks for sharing so many stickers! Would you rate us?",
				"Your rating helps us make more stickers. Rate us now?", "Enjoying the stickers? Please rate us!"};
		ActivityController<? extends android.app.Activity> controller = Host.launch(Host.CLOSED_SERVER, null);
		Host.tapRow(controller.get(), 0);
		for (int i = 0; i < expected.length; i++) {
			controller.get().getSharedPreferences("analytics", 0).edit()
					.putInt("share_count", 10 + 5 * i).putInt("rate_dialog_count", 1 + i).commit();
			controller.pause().resume();
			assertEquals(expected[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void downloadTasksAreReplacedWithoutCancelAndCancelledAllTogether() {
		FragmentPackageList2 list = new FragmentPackageList2();
		// DownloadTask is an inner class, so it needs a FragmentPackageList2 to exist; neither
		// task is ever executed.
		FragmentPackageList2.DownloadTask first = list.new DownloadTask();
		FragmentPackageList2.DownloadTask second = list.new DownloadTask();
		DownloadTaskManager manager = new DownloadTaskManager();
		manager.registerDownloadTask("a", first);
		// Registering a second task under the same key replaces the first and leaves it running.
		manager.registerDownloadTask("a", second);
		assertSame(second, manager.getDownloadTask("a"));
		assertFalse(first.isCancelled());

		// The same task is registered again under another key; unregisterAllTasks must cancel
		// every task and empty the registry.
		manager.registerDownloadTask("b", first);
		manager.unregisterAllTasks();
		assertTrue(first.isCancelled() && second.isCancelled());
		assertNull(manager.getDownloadTask("a"));
	}
}
