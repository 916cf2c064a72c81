/*
 * Shared helpers for the Robolectric tests. They run one stub ShopServer per JVM on a fresh copy
 * of the stubs folder, and a launch that resets Data and the down flag as a new process would.
 * settle pumps the main looper until no NetWork or SVN thread is alive. Tests call server in
 * setup, launch, then settle before reading what the app built. open, grid and width read the
 * screens, and lastClick reads the server's record of reported clicks.
 */
package com.norletor;

import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norletor.stub.ShopServer;
import com.norletor.util.NetWork;
import com.norletor.util.SVN;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stub server on a copy of stubs/, a new app process, and waiting on
 * the app's threads while the main looper runs.
 */
class Host {
	/**
	 * It is static so one server serves every test. Setting it to null makes the next server call
	 * start a new one.
	 */
	static ShopServer server;

	static ShopServer server() throws Exception {
		if (server == null) {
			// Copying to a temp folder lets tests edit the catalogue without changing the stubs
			// folder itself.
			File dir = Files.createTempDirectory("stubs").toFile();
			new File(dir, "img").mkdir();
			for (String f : new String[] { "catalogue.xml", "img/red.png", "img/green.png", "img/blue.png", "img/yellow.png" })
				Files.copy(new File("stubs", f).toPath(), new File(dir, f).toPath());
			server = new ShopServer(dir, 8765, "1");
		}
		return server;
	}

	/** The query of the last click that the stub server recorded. */
	static Map<String, String> lastClick() {
		// This fails when nothing has been recorded yet, since the index would be -1.
		return server.clicks.get(server.clicks.size() - 1);
	}

	/** Starts Start as a new process would. */
	static Start launch(boolean mounted) {
		// Clearing Data and setting down back to true undoes what a previous launch or test left
		// in this static state.
		Data.setData(null);
		Data.setDown(true);
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
		return Robolectric.buildActivity(Start.class).setup().get();
	}

	/** Runs the main looper until no request or version check of the app is still running. */
	static void settle() throws Exception {
		// Threads are found through getAllStackTraces, so any live NetWork or SVN thread counts,
		// whichever test started it.
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if ((t instanceof NetWork || t instanceof SVN) && t.isAlive())
					return false;
			return true;
		});
		// A last idle runs whatever the finished threads posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// It gives up after 30 seconds with an AssertionError instead of hanging the run.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling each round lets main-thread work that the threads depend on go ahead while
			// the test waits.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** The names in a tab's grid, in the order shown. */
	static List<String> grid(Start start, String tag) {
		start.getTh().setCurrentTabByTag(tag);
		GridView gv = Data.getData().getGvs().get(tag);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < gv.getAdapter().getCount(); i++)
			names.add(((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.text)).getText().toString());
		return names;
	}

	/** Taps shop i in the current tab's grid and returns the page that then shows there. */
	static View open(Start start, int i) throws Exception {
		// The click goes to the current tab's grid. After settle, the page has replaced the grid
		// as the tab's first child.
		Data.getData().getGvs().get(start.getTh().getCurrentTabTag()).performItemClick(null, i, i);
		settle();
		return Data.getData().getTabSpc().get(start.getTh().getCurrentTabTag()).getChildAt(0);
	}

	/** The width of the picture behind a view; the stub's pictures differ in width. */
	static int width(View v) {
		return ((BitmapDrawable) v.getBackground()).getBitmap().getWidth();
	}

	/** With refuse, System.exit throws a SecurityException instead of ending the tests. */
	static void refuseExit(boolean refuse) {
		// checkPermission is overridden to allow everything else, so only exit is refused.
		System.setSecurityManager(!refuse ? null : new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	static File root() {
		return new File(Environment.getExternalStorageDirectory(), "norletor");
	}
}
