/*
 * Robolectric runs of the detail side of Start: switching tabs, opening a shop's page, paging
 * through its pictures, the countdown, the back key and the call button, plus DateTimer's
 * arithmetic. Most tests open a shop with Host.open and then cancel Data.timer, the shared timer
 * that redraws the countdown, which stops further redraws once a test is done with the page.
 * Clicks the app reports are read back from the stub server's records through Host.lastClick.
 */
package com.norletor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norletor.util.DateTimer;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detail page's jobs, from Start's tabs against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	@Before
	public void server() throws Exception {
		Host.server();
	}

	@Test
	public void changingTabShowsItsGridMarksItAndReportsIt() throws Exception {
		Start start = Host.launch(false);
		Host.settle();
		TabWidget tw = start.getTh().getTabWidget();
		// A tab click is reported to the server as type tab, with the tab's name as id.
		tw.getChildTabViewAt(1).performClick();
		Host.settle();
		assertEquals(Data.getData().getGvs().get("家电"), Data.getData().getTabSpc().get("家电").getChildAt(0));
		// The chosen tab gets the hsselect background and a black title; the other gets hsnoselect
		// and a dark grey title.
		assertEquals(R.drawable.hsselect, shadowOf(tw.getChildTabViewAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.hsnoselect, shadowOf(tw.getChildTabViewAt(0).getBackground()).getCreatedFromResId());
		assertEquals(Color.BLACK, ((TextView) tw.getChildTabViewAt(1).findViewById(android.R.id.title)).getCurrentTextColor());
		assertEquals(Color.DKGRAY, ((TextView) tw.getChildTabViewAt(0).findViewById(android.R.id.title)).getCurrentTextColor());
		assertEquals("家电", Host.lastClick().get("id"));
		assertEquals("tab", Host.lastClick().get("type"));
	}

	@Test
	public void tappingAShopShowsItsDetailPage() throws Exception {
		Start start = Host.launch(true);
		Host.settle();
		// A progress dialog shows while the shop's page is fetched and is gone once the threads
		// settle.
		Data.getData().getGvs().get("服装").performItemClick(null, 0, 0);
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		Host.settle();
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertEquals("101", Host.lastClick().get("id"));
		assertEquals("item", Host.lastClick().get("type"));
		View page = Data.getData().getTabSpc().get("服装").getChildAt(0);
		// Shop 101's title picture is 60 wide and its first page 40. The countdown text must match
		// the days, hours and minutes pattern.
		assertEquals(60, Host.width(page.findViewById(R.id.title)));
		assertEquals("秋冬新款，限时抢购", ((TextView) page.findViewById(R.id.ders)).getText().toString());
		assertEquals(40, Host.width(page.findViewById(R.id.content)));
		assertTrue(((TextView) page.findViewById(R.id.time)).getText().toString().matches("剩余：\\d+天\\d+小时\\d+分"));
		// The buyer line counts every order the shared stub server holds for shop 101, including
		// those sent by earlier tests.
		long buyers = Host.server().orders.stream().filter(o -> "101".equals(o.get("id"))).count();
		assertEquals("限量50套\t已有" + buyers + "人购买", ((TextView) page.findViewById(R.id.people)).getText().toString());
		Data.timer.cancel();
		page.findViewById(R.id.back).performClick();
		// The third clothing shop's page has no description, countdown, buyer or call views, and
		// its first picture is 70 wide.
		page = Host.open(start, 2);
		assertNull(page.findViewById(R.id.ders));
		assertNull(page.findViewById(R.id.time));
		assertNull(page.findViewById(R.id.people));
		assertNull(page.findViewById(R.id.tel));
		assertEquals(70, Host.width(page.findViewById(R.id.content)));
	}

	@Test
	public void pagesGoRoundInCatalogueOrderAfterDownloadAndFromCache() throws Exception {
		// Run 0 pages through pictures from the fresh download; run 1 uses the cache that run 0
		// left.
		for (int run = 0; run < 2; run++) {
			Start start = Host.launch(true);
			Host.settle();
			View page = Host.open(start, 0);
			Data.timer.cancel();
			View content = page.findViewById(R.id.content);
			int[] widths = new int[4];
			widths[0] = Host.width(content);
			for (int i = 1; i < 4; i++) {
				page.findViewById(R.id.next).performClick();
				Host.settle();
				widths[i] = Host.width(content);
			}
			// Three taps on next from the 40 page go to 50, 60 and back to 40, so the pages wrap.
			// Previous from 40 then wraps back to 60.
			assertEquals("run " + run, Arrays.toString(new int[] { 40, 50, 60, 40 }), Arrays.toString(widths));
			page.findViewById(R.id.previous).performClick();
			Host.settle();
			assertEquals(60, Host.width(content));
		}
	}

	@Test
	public void countdownIsRedrawnEvery600ms() throws Exception {
		Start start = Host.launch(false);
		Host.settle();
		TextView time = (TextView) Host.open(start, 0).findViewById(R.id.time);
		// The text is blanked and the test waits 700 ms, so the timer fires at least once at its
		// 600 ms period; only a redraw can refill the text.
		time.setText("");
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		Data.timer.cancel();
		assertTrue(time.getText().toString().matches("剩余：\\d+天\\d+小时\\d+分"));
	}

	@Test
	public void backStopsTheCountdownAndBringsTheGridBack() throws Exception {
		Start start = Host.launch(false);
		Host.settle();
		// Way 0 uses the page's back button and way 1 the back key. Both must put the grid back
		// and stop the countdown, so the blanked text stays blank after 700 ms.
		for (int way = 0; way < 2; way++) {
			View page = Host.open(start, 0);
			TextView time = (TextView) page.findViewById(R.id.time);
			if (way == 0)
				page.findViewById(R.id.back).performClick();
			else
				assertTrue(start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(Data.getData().getGvs().get("服装"), Data.getData().getTabSpc().get("服装").getChildAt(0));
			time.setText("");
			Thread.sleep(700);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("", time.getText().toString());
		}
	}

	@Test
	public void backKeyOnTheGridExitsAndWipesAnUnfinishedSave() throws Exception {
		Host.refuseExit(true);
		try {
			for (boolean down : new boolean[] { true, false }) {
				Start start = Host.launch(true);
				Host.settle();
				// With setDown(false) the back key removes the root before exiting; with true the
				// cache stays.
				Data.setDown(down);
				// The back key on the grid finishes Start and then calls System.exit, which
				// refuseExit turns into a SecurityException.
				assertThrows(SecurityException.class, () -> start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
				assertTrue(start.isFinishing());
				assertEquals(down, Host.root().exists());
			}
		} finally {
			Host.refuseExit(false);
		}
	}

	@Test
	public void callButtonReportsAndDialsTheShop() throws Exception {
		Start start = Host.launch(false);
		Host.settle();
		// The tap is reported as type tel with the shop's id, and then the shop's number is
		// dialled with ACTION_CALL.
		Host.open(start, 0).findViewById(R.id.tel).performClick();
		Data.timer.cancel();
		Host.settle();
		assertEquals("tel", Host.lastClick().get("type"));
		assertEquals("101", Host.lastClick().get("id"));
		Intent call = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01012345678", call.getDataString());
	}

	@Test
	public void dateTimerCountsDaysHoursAndMinutesLeft() {
		long now = new Date().getTime();
		// 1501 minutes is 1 day, 1 hour and 1 minute. The extra 30 s keeps the last minute from
		// being lost to the time between now and the call.
		assertEquals("剩余：1天1小时1分", DateTimer.timer(now + 1501 * 60000L + 30000));
		// 30 s left rounds down to 0 minutes.
		assertEquals("剩余：0天0小时0分", DateTimer.timer(now + 30000));
		// check shifts the second time by the gap between now and the first. With the first an
		// hour back and the second an hour on, the result lies two hours on, within a second.
		long local = DateTimer.check(now - 3600000, now + 3600000);
		assertTrue(Math.abs(local - (now + 7200000)) < 1000);
	}
}
