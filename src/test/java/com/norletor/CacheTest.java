/*
 * Robolectric tests of the rules under the catalogue jobs: parsing, the tab sequence, the shop
 * cache, grid order and the version check. Each test runs against a new Data bound to a fresh
 * Start, with its cache in a new temporary folder. Pictures are told apart by their bitmap widths,
 * since the stub server's images differ in width. The stub server started in setup serves the
 * catalogue and records what the app sends.
 */
package com.norletor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.SimpleAdapter;

import com.norletor.util.DataBase;
import com.norletor.util.ParserXML;
import com.norletor.util.SVN;
import com.norletor.util.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules under the catalogue jobs: parsing, the tab sequence, the shop cache, the version check. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private Data data;

	@Before
	public void data() throws Exception {
		Host.server();
		// Clearing the shared Data before getData makes this test build its own instead of reusing
		// one left by an earlier test. setRoot's result is kept as the Data under test.
		Data.setData(null);
		data = Data.getData(Robolectric.buildActivity(Start.class).get()).setRoot(Files.createTempDirectory("root").toString());
	}

	/**
	 * Each picture must be a BitmapDrawable, or the cast fails.
	 */
	private static List<Integer> widths(List<Drawable> pictures) {
		List<Integer> widths = new ArrayList<Integer>();
		for (Drawable d : pictures)
			widths.add(((BitmapDrawable) d).getBitmap().getWidth());
		return widths;
	}

	@Test
	public void parserReadsTypesShopsAndPagesInCatalogueOrder() throws Exception {
		// Parsing also fills the tab sequence, so the two types come back in catalogue order
		// without any separate load.
		HashMap<String, List<Shop>> types = ParserXML.parserShop(ParserXML.parser(new URL("http://localhost:8765/shops.xml").openStream()));
		assertEquals(Arrays.asList("服装", "家电"), data.getSeq());
		Shop coat = types.get("服装").get(0);
		assertEquals(Arrays.asList("101", "风衣", "01012345678", "秋冬新款，限时抢购", "0", "0"),
				Arrays.asList(coat.getId(), coat.getName(), coat.getTel(), coat.getText(), coat.getTag(), coat.getSeq()));
		// Widths 40, 60, 40, 50, 60 are the icon, the title and three pages of shop 101. This
		// shows the pages keep catalogue order.
		assertEquals(Arrays.asList(40, 60, 40, 50, 60), widths(Arrays.asList(coat.getIcon(), coat.getTitle(), coat.getPages().get(0), coat.getPages().get(1), coat.getPages().get(2))));
		Shop fridge = types.get("家电").get(1);
		// A shop with no telephone comes back with an empty string. Tag and seq of the second shop
		// of the second type are both 1.
		assertEquals(Arrays.asList("202", "冰箱", "", "1", "1"),
				Arrays.asList(fridge.getId(), fridge.getName(), fridge.getTel(), fridge.getTag(), fridge.getSeq()));
	}

	@Test
	public void loadLocalDropsRepeatedTabsOnlyPastFiveEntries() {
		// With only three entries, the repeated a is kept.
		DataBase.saveData(data.getRoot() + "/seq", "a:b:a".getBytes());
		data.loadLocal();
		assertEquals(Arrays.asList("a", "b", "a"), data.getSeq());
		// The list is emptied so the second check sees only what the second load produced.
		data.getSeq().clear();
		// With six entries the sequence is cut to the first five, so the second a is dropped.
		DataBase.saveData(data.getRoot() + "/seq", "a:b:c:d:e:a".getBytes());
		data.loadLocal();
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), data.getSeq());
	}

	@Test
	public void sessionLoadsASavedShopBackWithItsPagesInOrder() {
		// The text holds a newline, which must survive saving and loading.
		Shop shop = new Shop().setId("7").setName("围巾").setTel("").setText("羊毛\n围巾").setTag("0").setSeq("3")
				.setIcon(new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
				.setTitle(new BitmapDrawable(Bitmap.createBitmap(9, 8, Bitmap.Config.ARGB_8888)));
		// Twelve pages of widths 20 to 31 let the order after loading be checked picture by
		// picture.
		for (int w = 20; w < 32; w++)
			shop.getPages().add(new BitmapDrawable(Bitmap.createBitmap(w, 8, Bitmap.Config.ARGB_8888)));
		Session.saveShop(shop);
		// The shop is read back from folder 0 under the root; its tag is 0.
		Shop back = Session.load(new File(data.getRoot(), "0")).get(0);
		assertEquals(Arrays.asList("7", "围巾", "", "羊毛\n围巾", "0", "3"),
				Arrays.asList(back.getId(), back.getName(), back.getTel(), back.getText(), back.getTag(), back.getSeq()));
		// getTotal reports the twelve pages that were saved.
		assertEquals(12, back.getTotal());
		assertEquals(widths(shop.getPages()), widths(back.getPages()));
		assertEquals(Arrays.asList(8, 9), widths(Arrays.asList(back.getIcon(), back.getTitle())));
		// Saving the same shop as id 8 with no pages makes a fresh Shop with that id and tag
		// report a total of 0.
		shop.setId("8").getPages().clear();
		Session.saveShop(shop);
		assertEquals(0, new Shop().setId("8").setTag("0").getTotal());
	}

	@Test
	public void gridShowsShopsInSeqOrderPastTen() {
		List<Shop> shops = new ArrayList<Shop>();
		// Shops go in from seq 11 down to 0, and the grid must show 0 to 11. The order is numeric:
		// a text sort would put 10 and 11 before 2.
		for (int i = 11; i >= 0; i--)
			shops.add(new Shop().setId("" + i).setName("店" + i).setSeq("" + i));
		HashMap<String, List<Shop>> types = new HashMap<String, List<Shop>>();
		types.put("服装", shops);
		data.setDatas(types);
		SimpleAdapter grid = new LayoutFactory(data.getStart()).getAdapter("服装");
		for (int i = 0; i < 12; i++)
			assertEquals("店" + i, ((Map<?, ?>) grid.getItem(i)).get("text"));
	}

	@Test
	public void svnDownloadsWithoutOrOnAnotherVersionAndReadsTheCacheOnTheSame() throws Exception {
		// A first run fills the cache and writes the version that each later receive is compared
		// with.
		Host.launch(true);
		Host.settle();
		File versionFile = new File(Host.root(), "verison");
		String version = DataBase.readText(versionFile);
		// The reply pads the same version with spaces and still counts as the same. The version
		// file is unchanged, and the cache is loaded again, adding its two tabs to the two already
		// there.
		new SVN(version).receive(new ByteArrayInputStream(("{\"version\":\" " + version + " \",\"system\":\"1\"}").getBytes()));
		assertEquals(version, DataBase.readText(versionFile));
		assertEquals(Arrays.asList("服装", "家电", "服装", "家电"), Data.getData().getSeq());
		// A different version wipes the root, which removes this stray file, and then writes the
		// new version.
		File junk = new File(Host.root(), "junk");
		junk.createNewFile();
		new SVN(version).receive(new ByteArrayInputStream("{\"version\":\"2\",\"system\":\"1\"}".getBytes()));
		assertEquals("2", DataBase.readText(versionFile));
		assertFalse(junk.exists());
		// With no local version, even a reply that is not JSON leads to a fresh download, after
		// which the version file reads 1.
		new SVN(null).receive(new ByteArrayInputStream("busy".getBytes()));
		assertEquals("1", DataBase.readText(versionFile));
	}
}
