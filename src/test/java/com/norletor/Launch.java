/*
 * Starts Start with external storage mounted, against a stub server that must already be running.
 * It waits up to 60 seconds for the tab host, then prints each tab's title in brackets, followed
 * by its shop names indented. It starts no server and does not reset Data, so it shows a single
 * app start.
 */
package com.norletor;

import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, run by the README's start command against a running stub server: starts Start
 * with external storage mounted, waits until the tabs show and prints each tab with its shops.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		long until = System.currentTimeMillis() + 60000;
		// getTh stays null until the tabs are built, so the test polls it while idling the looper
		// and sleeping 50 ms.
		while (start.getTh() == null && System.currentTimeMillis() < until) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		TabHost th = start.getTh();
		if (th == null)
			throw new AssertionError("no tabs showed");
		for (int t = 0; t < th.getTabWidget().getTabCount(); t++) {
			// Each tab is selected and the looper idled before its grid is read.
			th.setCurrentTab(t);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("[" + ((TextView) th.getTabWidget().getChildTabViewAt(t).findViewById(android.R.id.title)).getText() + "]");
			GridView grid = Data.getData().getGvs().get(th.getCurrentTabTag());
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text);
				System.out.println("  " + name.getText());
			}
		}
	}
}
