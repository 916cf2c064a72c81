/*
 * End-to-end Robolectric runs of Start against the stub server. They cover the splash with its
 * scrolling logos, the first download and cache, later runs that read the cache, damaged or
 * outdated caches, the app update prompt, failed downloads and clearing the cache. Each test
 * starts the app through Host.launch, which resets shared state and sets whether external storage
 * is mounted. Host.settle then waits for the app's network and version threads. Cache files are
 * checked directly under Host.root.
 */
package com.norletor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norletor.swing.AutoScrollTextView;
import com.norletor.util.DataBase;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue's jobs, from Start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	@Before
	public void server() throws Exception {
		// Host.server starts the stub server once and returns the same one on later calls, so
		// state such as recorded orders carries across tests.
		Host.server();
	}

	@Test
	public void splashScrollsLogosAndStaysThereWithoutNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Start shows its no-network toast and builds no tabs.
		shadowOf(cm).setActiveNetworkInfo(null);
		Start start = Host.launch(true);
		AutoScrollTextView logos = (AutoScrollTextView) start.findViewById(R.id.jingdu);
		for (String logo : start.getResources().getStringArray(R.array.logo))
			assertTrue(logos.getText().toString().contains(logo));
		// 300 ms of looper time covers about ten 30 ms scroll steps, roughly 20 px, so the scroll
		// position must have moved.
		int x = logos.getScrollX();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNotEquals(x, logos.getScrollX());
		Thread.sleep(300);
		Host.settle();
		assertEquals("请检查本机网络连接", ShadowToast.getTextOfLatestToast());
		assertNull(start.getTh());
		// The logo view is still the one found on screen, so Start stayed on the splash.
		assertEquals(logos, start.findViewById(R.id.jingdu));
	}

	@Test
	public void unmountedStorageFetchesTheCatalogueStraightAway() throws Exception {
		// With storage unmounted, the catalogue is fetched straight from the server and nothing is
		// written: the root folder does not exist afterwards.
		Start start = Host.launch(false);
		Host.settle();
		TabWidget tabs = start.getTh().getTabWidget();
		assertEquals(2, tabs.getTabCount());
		assertEquals("服装", ((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText());
		assertEquals("家电", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText());
		// Grid names follow catalogue order within each tab.
		assertEquals(Arrays.asList("风衣", "衬衫", "毛衣"), Host.grid(start, "服装"));
		assertEquals(Arrays.asList("电视", "冰箱"), Host.grid(start, "家电"));
		assertFalse(Host.root().exists());
	}

	@Test
	public void firstRunDownloadsAndCachesThenShowsOneSetOfTabs() throws Exception {
		Start start = Host.launch(true);
		Host.settle();
		// The first mounted run shows the update toast and writes the tab sequence joined by
		// colons. Each shop gets a file starting with id, name and tel, plus its three pages, and
		// the version file is written last.
		assertTrue(ShadowToast.showedToast("开始更新数据请等待"));
		assertEquals("服装:家电", DataBase.readText(new File(Host.root(), "seq")));
		assertTrue(DataBase.readText(new File(Host.root(), "0/101/shop")).startsWith("101:风衣:01012345678"));
		assertEquals(3, new File(Host.root(), "0/101/pages").list().length);
		assertTrue(new File(Host.root(), "verison").exists());
		assertEquals(2, start.getTh().getTabWidget().getTabCount());
		// Switching tab puts that tab's grid in place as the first child of its tab content.
		start.getTh().setCurrentTab(1);
		assertEquals(Data.getData().getGvs().get("家电"), Data.getData().getTabSpc().get("家电").getChildAt(0));
		assertEquals(Arrays.asList("电视", "冰箱"), Host.grid(start, "家电"));
	}

	@Test
	public void laterRunWithTheSameVersionReadsTheCache() throws Exception {
		Host.launch(true);
		Host.settle();
		// An unchanged toast count after the second launch shows no update toast appeared, so the
		// cache was read instead of downloading.
		int toasts = ShadowToast.shownToastCount();
		Start start = Host.launch(true);
		Host.settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(Arrays.asList("风衣", "衬衫", "毛衣"), Host.grid(start, "服装"));
		assertEquals(2, start.getTh().getTabWidget().getTabCount());
		// Shops read from the cache start with no pages loaded.
		assertTrue(Data.getData().getShops().get("101").getPages().isEmpty());
	}

	@Test
	public void unreadableCacheAsksToClearIt() throws Exception {
		Host.launch(true);
		Host.settle();
		// A missing seq file while the version file is still there counts as damage: Start asks
		// for the cache to be cleared and builds no tabs.
		new File(Host.root(), "seq").delete();
		Start start = Host.launch(true);
		Host.settle();
		assertEquals("数据损坏请尝试清空缓存", ShadowToast.getTextOfLatestToast());
		assertNull(start.getTh());
	}

	@Test
	public void rootWithoutVersionIsResetAndDownloadedAgain() throws Exception {
		Host.launch(true);
		Host.settle();
		// Without the version file the whole root is reset, so a stray file inside a shop folder
		// goes, and everything is downloaded again.
		new File(Host.root(), "verison").delete();
		File junk = new File(Host.root(), "0/junk");
		junk.createNewFile();
		Start start = Host.launch(true);
		Host.settle();
		assertFalse(junk.exists());
		assertTrue(new File(Host.root(), "verison").exists());
		assertEquals(Arrays.asList("风衣", "衬衫", "毛衣"), Host.grid(start, "服装"));
		assertEquals(2, start.getTh().getTabWidget().getTabCount());
	}

	@Test
	public void changedCatalogueIsDownloadedAgain() throws Exception {
		Host.launch(true);
		Host.settle();
		String version = DataBase.readText(new File(Host.root(), "verison"));
		// The catalogue file is the server's own copy, so renaming a shop here changes what the
		// next launch downloads.
		File catalogue = Host.server().catalogue();
		String xml = new String(Files.readAllBytes(catalogue.toPath()), "UTF-8");
		Files.write(catalogue.toPath(), xml.replace("冰箱", "空调").getBytes("UTF-8"));
		try {
			Start start = Host.launch(true);
			Host.settle();
			// The renamed shop shows in the grid, a different version is written, and the shop
			// file under folder 1 holds the new name.
			assertEquals(Arrays.asList("电视", "空调"), Host.grid(start, "家电"));
			assertNotEquals(version, DataBase.readText(new File(Host.root(), "verison")));
			assertTrue(DataBase.readText(new File(Host.root(), "1/202/shop")).startsWith("202:空调"));
		} finally {
			// The catalogue is restored in finally because the server and its files are shared
			// with later tests.
			Files.write(catalogue.toPath(), xml.getBytes("UTF-8"));
		}
	}

	@Test
	public void newAppVersionAsksToUpdateAndExits() throws Exception {
		// A server system value of 2 makes Start show the update dialog and build no tabs.
		// refuseExit turns the app's System.exit into an exception the test can catch.
		Host.server().system = "2";
		Host.refuseExit(true);
		try {
			Start start = Host.launch(true);
			Host.settle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("有新版本，请您更新！", shadowOf(dialog).getMessage());
			assertNull(start.getTh());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Both buttons end in System.exit, seen as the SecurityException thrown while the
			// looper runs. The positive one first opens the download link with ACTION_VIEW.
			assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
			Intent view = shadowOf(start).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(start.getString(R.string.download), view.getDataString());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
		} finally {
			// The security manager and the server's system value are restored in finally, since
			// both outlive this test.
			Host.refuseExit(false);
			Host.server().system = "1";
		}
	}

	@Test
	public void failedDownloadKeepsNoVersionAndUnreachableServerSaysBusy() throws Exception {
		File catalogue = Host.server().catalogue();
		byte[] xml = Files.readAllBytes(catalogue.toPath());
		// A truncated catalogue makes the download fail. The app then shows the busy toast and
		// writes no version file.
		Files.write(catalogue.toPath(), "<shops>".getBytes("UTF-8"));
		Host.launch(true);
		Host.settle();
		// The good catalogue goes back before any assertion, so a failing check cannot leave the
		// shared server broken.
		Files.write(catalogue.toPath(), xml);
		assertEquals("服务器繁忙，请稍后在试……", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Host.root(), "verison").exists());
		// Stopping the server and clearing Host.server leaves nothing listening, which also yields
		// the busy toast. The next Host.server call starts a new server.
		Host.server().stop();
		Host.server = null;
		// The toasts are reset so the check below sees only this launch's toast.
		ShadowToast.reset();
		Host.launch(true);
		Host.settle();
		assertEquals("服务器繁忙，请稍后在试……", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearingTheCacheWipesItAndOffersToClose() throws Exception {
		Start start = Host.launch(true);
		Host.settle();
		// Menu item 1 clears the cache: the root is gone at once, before the dialog is answered.
		shadowOf(start).clickMenuItem(1);
		assertFalse(Host.root().exists());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("清除缓存需要重启程序，是否关闭程序？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming finishes Start once the looper runs the click's work.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isFinishing());
	}
}
