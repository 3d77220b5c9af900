/*
 * Checks PackageListParser and the static OnlineParametersParser on XML written to temporary files
 * in the cache folder, each starting with an XML declaration. OnlineParametersParser keeps its
 * values across init calls, so the steps of the third test build on one another in order. Each
 * init there leans on what the step before left behind.
 */
package com.quanero.instaemoji3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The package list and online parameter files that the online update rests on. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
	private static String write(String xml) throws IOException {
		File file = File.createTempFile("list", ".xml", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileWriter out = new FileWriter(file)) {
			out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml);
		}
		return file.getPath();
	}

	@Test
	public void packageListReadsEachPackageAndStopsAtABadNumber() throws Exception {
		PackageListParser parser = new PackageListParser(write("<package_list version=\"2.5\">"
				+ "<sticker_package sn=\"7\" rank=\"3\" name=\"Cats\" url=\"stickers/cats.zip\""
				+ " cover1_url=\"stickers/cats_cover.png\" cover2_url=\"stickers/cats_cover2.png\" />"
				+ "<sticker_package sn=\"x\" rank=\"1\" name=\"Bad\" url=\"stickers/bad.zip\" />"
				+ "</package_list>"));
		assertEquals(2.5f, parser.getListVersion(), 0f);
		StickerPackage cats = parser.getNext();
		assertEquals(7, cats.sn);
		assertEquals(3, cats.rank);
		assertEquals("stickers/cats_cover.png", cats.cover1url);
		assertEquals("stickers/cats_cover2.png", cats.cover2url);
		// getNext returns null here in place of the package named Bad.
		assertNull("a package whose sn is no number is dropped", parser.getNext());
	}

	@Test
	public void packageListOfAnotherRootOrMissingHasNoVersion() throws Exception {
		// A file whose root is not package_list, and a missing file, both give version 0; the
		// missing one yields no packages either.
		assertEquals(0f, new PackageListParser(write("<other version=\"3\" />")).getListVersion(), 0f);
		PackageListParser missing = new PackageListParser("/no/such/packages.xml");
		assertEquals(0f, missing.getListVersion(), 0f);
		assertNull(missing.getNext());
	}

	@Test
	public void onlineParametersKeepEarlierValuesOnlyForWhatIsBad() throws Exception {
		OnlineParametersParser.init(write("<online_parameters version=\"1.0\" package_description_version=\"1.5\""
				+ " application_version=\"1.0\" application_package_name=\"com.quanero.instaemoji3\" />"));
		assertEquals(1.5f, OnlineParametersParser.getPackageDescriptionVersion(), 0f);

		// version 2.0 is taken although package_description_version is "x", which leaves 1.5 in
		// place, and my_ads_url is still read after the bad value.
		OnlineParametersParser.init(write("<online_parameters version=\"2.0\" package_description_version=\"x\""
				+ " application_version=\"1.0\" application_package_name=\"com.quanero.instaemoji3\""
				+ " my_ads_url=\"https://example.com/ads\" />"));
		assertEquals(2.0f, OnlineParametersParser.getVersion(), 0f);
		assertEquals("a bad number keeps the earlier value", 1.5f,
				OnlineParametersParser.getPackageDescriptionVersion(), 0f);
		assertEquals("later attributes are still read", "https://example.com/ads", OnlineParametersParser.getMyAdsUrl());

		// A wrong root drops version to 0 but leaves the earlier my_ads_url; a missing file also
		// gives version 0.
		OnlineParametersParser.init(write("<package_list version=\"9\" />"));
		assertEquals(0f, OnlineParametersParser.getVersion(), 0f);
		assertEquals("https://example.com/ads", OnlineParametersParser.getMyAdsUrl());
		OnlineParametersParser.init("/no/such/online_parameters.xml");
		assertEquals(0f, OnlineParametersParser.getVersion(), 0f);
		// Here package_description_version is absent, not bad.
		OnlineParametersParser.init(write("<online_parameters version=\"2.0\" slickdroid_url=\"https://example.com/s\" />"));
		assertEquals("an absent number keeps the earlier value too", 1.5f,
				OnlineParametersParser.getPackageDescriptionVersion(), 0f);
		assertEquals("https://example.com/s", OnlineParametersParser.getSlickDroidUrl());
	}
}
