/*
 * Opens, downloads and removes packages against the stub server, where the online Animals package
 * is row 0 above Faces. Each test starts the app in setup, then taps a row or clicks that row's
 * Download/Remove button. download() checks the progress view before settle runs the background
 * work, because once settled the download has already finished.
 */
package com.quanero.instaemoji3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 7: opening, downloading and removing a package, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PackageJobsTest {
	private MainActivity mActivity;

	@Before
	public void startWithOnlinePackage() throws Exception {
		Host.startStubServer();
		mActivity = Host.start(Host.STUB_SERVER);
		// Precondition for every test here: the online package is listed first and not yet
		// downloaded.
		assertEquals("Animals [Download]", Host.packageRows(mActivity).get(0));
	}

	private void download() throws Exception {
		Host.row(mActivity, 0).findViewById(R.id.ListItemDownload).performClick();
		// Checked at once after the click; after settle the progress view would no longer show the
		// download in flight.
		assertEquals(View.VISIBLE, Host.row(mActivity, 0).findViewById(R.id.ListItemDownloadProgress).getVisibility());
		Host.settle();
	}

	@Test
	public void tappingAPackageOpensItsGridOrToastsWhenNotDownloaded() throws Exception {
		Host.tapRow(mActivity, 0);
		// The toast comes in place of opening anything, so the title stays on the list's.
		assertEquals("This package has not been downloaded yet", ShadowToast.getTextOfLatestToast());
		assertEquals("Stickers", Host.text(mActivity, R.id.text_Title));

		Host.tapRow(mActivity, 1);
		assertEquals("Faces", Host.text(mActivity, R.id.text_Title));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.text_Back).getVisibility());
		assertTrue(mActivity.findViewById(R.id.StickerGrid).isShown());
	}

	@Test
	public void downloadFetchesUnzipsAndInstallsThePackage() throws Exception {
		download();
		assertEquals("Animals [Remove]", Host.packageRows(mActivity).get(0));
		String path = Host.packagePath("animals");
		assertNotNull(StickerManager.getPackageFromDatabase(path).installTime);
		assertEquals(3, StickerManager.getStickersOfPackage(path).size());
		assertTrue(new File(path, "cat.gif").isFile());
		// The request log shows the zip came from the server's packages folder.
		assertTrue(Host.sRequests.contains("/instaemoji/packages/animals.zip"));
	}

	@Test
	public void removeDeletesTheStickersAndClearsTheInstall() throws Exception {
		download();
		// The same button now reads Remove, so clicking it removes the package just installed.
		Host.row(mActivity, 0).findViewById(R.id.ListItemDownload).performClick();
		Host.settle();
		assertEquals("Animals [Download]", Host.packageRows(mActivity).get(0));
		String path = Host.packagePath("animals");
		assertNull(StickerManager.getPackageFromDatabase(path).installTime);
		assertTrue(StickerManager.getStickersOfPackage(path).isEmpty());
		assertFalse(new File(path, "cat.gif").exists());
	}
}
