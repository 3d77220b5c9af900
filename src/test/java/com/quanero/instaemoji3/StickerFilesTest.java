/*
 * Tests the sticker file layer through ImageFilter and the static StickerManager calls, on a
 * Robolectric application. Before each test, init sets StickerManager up with the application and
 * creates a "pack" folder under the files directory, and png fills that folder with generated
 * images. The tests cover name filtering, unzipping that must stay inside the target folder, the
 * share copy made by prepareShareFile4, null results for unknown or undecodable input, and a round
 * trip of a package and its stickers through the database calls.
 */
package com.quanero.instaemoji3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sticker files and rows: filtering, unzipping, share files and both providers. */
@RunWith(RobolectricTestRunner.class)
public class StickerFilesTest {
	private Context mContext;
	private File mDir;

	@Before
	public void init() {
		mContext = RuntimeEnvironment.getApplication();
		// StickerManager is given the application before each test, ahead of the static calls the
		// tests make.
		StickerManager.init(mContext);
		mDir = new File(mContext.getFilesDir(), "pack");
		mDir.mkdirs();
	}

	/**
	 * Writes a solid red PNG of the given size and returns the file, so callers can chain getPath;
	 * the red lets the share test tell sticker pixels from the white background.
	 */
	private File png(File file, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void imageFilterTakesImagesButNotTheHiddenName() {
		ImageFilter filter = new ImageFilter();
		filter.addHiddenFile("cover.png");
		List<String> taken = new ArrayList<String>();
		// Extensions match whatever their case, so .GIF and .Png pass while .txt and .zip do not;
		// the hidden name matches only with the same case, so "cover.png" is rejected but
		// "Cover.png" passes.
		for (String name : new String[] {"a.GIF", "b.jpg", "c.Png", "d.txt", "e.zip", "cover.png", "Cover.png"}) {
			if (filter.accept(mDir, name)) {
				taken.add(name);
			}
		}
		assertEquals(Arrays.asList("a.GIF", "b.jpg", "c.Png", "Cover.png"), taken);
	}

	@Test
	public void unzipKeepsEntriesInsideTheTargetFolder() throws Exception {
		File zip = new File(mContext.getFilesDir(), "p.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../evil.png" would resolve from pack to its parent, the files directory, which is
			// what the last assertion checks.
			for (String name : new String[] {"ok.png", "../evil.png"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		StickerManager.unzip(zip.getPath(), mDir.getPath());
		assertArrayEquals("ok.png".getBytes("UTF-8"), java.nio.file.Files.readAllBytes(new File(mDir, "ok.png").toPath()));
		assertFalse(new File(mContext.getFilesDir(), "evil.png").exists());
	}

	@Test
	public void whatsappShareFileIsTheStickerCentredOnA600By300Canvas() throws Exception {
		String sticker = png(new File(mDir, "s.png"), 100, 50).getPath();
		// With false the share file keeps the sticker's own 100x50 size.
		ShareFile plain = StickerManager.prepareShareFile4(sticker, false);
		Bitmap same = BitmapFactory.decodeFile(plain.path);
		assertEquals(100, same.getWidth());
		assertEquals(50, same.getHeight());

		ShareFile whatsapp = StickerManager.prepareShareFile4(sticker, true);
		// A second call must remove the share file from the first one.
		assertFalse("the earlier share file is gone", new File(plain.path).exists());
		Bitmap canvas = BitmapFactory.decodeFile(whatsapp.path);
		assertEquals(600, canvas.getWidth());
		assertEquals(300, canvas.getHeight());
		// 100x50 scaled to 400x200 and centred on 600x300 covers x 100 to 500 and y 50 to 250, so
		// the centre (300, 150) is red; the loose thresholds allow for smoothing.
		assertTrue("scaled to 400x200 in the middle", Color.red(canvas.getPixel(300, 150)) > 200
				&& Color.green(canvas.getPixel(300, 150)) < 60);
		// (50, 150) lies left of the sticker; OR-ing 0x0f0f0f into the pixel means it passes only
		// with full alpha and each channel at 0xf0 or above.
		assertEquals("white around it", Color.WHITE | 0xff000000, canvas.getPixel(50, 150) | 0x0f0f0f);
	}

	@Test
	public void anUnknownStickerOrAnUndecodableFileGivesNothing() throws Exception {
		assertNull(StickerManager.readStickerThumbnail(12345));
		File bad = new File(mDir, "bad.png");
		java.nio.file.Files.write(bad.toPath(), new byte[] {1, 2, 3});
		// Three bytes do not decode as an image, so no share file is returned.
		assertNull(StickerManager.prepareShareFile4(bad.getPath(), true));
	}

	@Test
	public void providersInsertUpdateAndDeletePackagesAndTheirStickers() throws Exception {
		// cover.png is the package cover and is not counted as a sticker; two.gif gets a separate
		// thumbnail under thumbnail/ and one.png gets none.
		png(new File(mDir, "cover.png"), 8, 8);
		png(new File(mDir, "one.png"), 8, 8);
		png(new File(mDir, "two.gif"), 8, 8);
		new File(mDir, "thumbnail").mkdir();
		png(new File(mDir, "thumbnail/two.jpg"), 4, 4);
		StickerPackage pack = new StickerPackage();
		pack.name = "Pack";
		pack.path = mDir.getPath();
		pack.url = "http://127.0.0.1:9/pack.zip";
		pack.cover1 = "cover.png";
		StickerManager.addPackageToDatabase(pack);
		StickerManager.addStickersToDatabase(pack);
		assertTrue(StickerManager.isPackageFoundInDb(pack.path));
		List<Sticker> stickers = StickerManager.getStickersOfPackage(pack.path);
		assertEquals(2, stickers.size());
		// A sticker with no file under thumbnail/ uses its own name as its thumbnail; otherwise
		// the relative thumbnail path is stored.
		assertEquals("one.png", stickers.get(0).thumbnail);
		assertEquals("thumbnail/two.jpg", stickers.get(1).thumbnail);

		pack.installTime = "2020-02-02 02:02:02";
		StickerManager.updatePackageToDatabase(pack);
		assertEquals("2020-02-02 02:02:02", StickerManager.getPackageFromDatabase(pack.path).installTime);
		Sticker one = stickers.get(0);
		one.isFavorite = true;
		StickerManager.updateStickerToDataBase(one);
		assertEquals("one.png", StickerManager.getFavoriteStickers().get(0).fileName);

		// Removing the package deletes its row and its sticker rows but leaves the files on disk.
		StickerManager.removePackageFromDatabase(pack.path);
		assertNull(StickerManager.getPackageFromDatabase(pack.path));
		assertTrue(StickerManager.getStickersOfPackage(pack.path).isEmpty());
		assertTrue("files stay", new File(mDir, "one.png").exists());
	}
}
