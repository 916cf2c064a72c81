/*
 * Robolectric runs of the order screen reached from a shop's detail page. The screen must report
 * the visit off the main thread, send confirmed orders to the stub server, send nothing on an
 * empty field or a cancel, and check each field's format. Every test starts with storage
 * unmounted, so the catalogue comes straight from the server. order opens a shop's page, taps the
 * order button and builds the Order screen from the intent Start fired.
 */
package com.norletor;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order screen and form, from a shop's detail page against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	private Start start;

	@Before
	public void detailPage() throws Exception {
		Host.server();
		start = Host.launch(false);
		Host.settle();
	}

	/** Taps the order button on shop i's detail page and starts the screen it asks for. */
	private Order order(int i) throws Exception {
		Host.open(start, i).findViewById(R.id.orderbt).performClick();
		// Data.timer can be null here, so it is checked before cancelling.
		if (Data.timer != null)
			Data.timer.cancel();
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(Order.class.getName(), intent.getComponent().getClassName());
		Order order = Robolectric.buildActivity(Order.class, intent).setup().get();
		// The visit report carries no type, so waiting for such a click means waiting for Order's
		// report to reach the server.
		Host.waitFor(() -> Host.lastClick().get("type") == null);
		return order;
	}

	private AlertDialog fill(Order order, String name, boolean man, String phone, String address, String size) {
		((EditText) order.findViewById(R.id.name)).setText(name);
		order.findViewById(man ? R.id.man : R.id.woman).performClick();
		((EditText) order.findViewById(R.id.phone)).setText(phone);
		((EditText) order.findViewById(R.id.address)).setText(address);
		((EditText) order.findViewById(R.id.size)).setText(size);
		// The latest dialog is the confirmation when every field passes, and the
		// incomplete-information one otherwise.
		order.findViewById(R.id.ok).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void orderButtonOpensOrderWhichReportsTheVisitOffTheMainThread() throws Exception {
		Thread main = Thread.currentThread();
		List<URI> onMain = new ArrayList<URI>();
		ProxySelector system = ProxySelector.getDefault();
		// This selector notes every URI chosen on the main thread. A connection opened there would
		// be recorded, so an empty list shows the visit went out on another thread.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Thread.currentThread() == main)
					onMain.add(uri);
				return system.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			order(0);
		} finally {
			// It is restored in finally since the default selector is shared by the whole JVM.
			ProxySelector.setDefault(system);
		}
		assertEquals(new ArrayList<URI>(), onMain);
		Map<String, String> visit = Host.lastClick();
		assertEquals("101", visit.get("id"));
		assertNull(visit.get("type"));
		// Besides the shop id, the visit carries imei, display and system values.
		assertTrue(visit.containsKey("imei") && visit.containsKey("display") && visit.containsKey("system"));
	}

	@Test
	public void confirmedOrdersAreSentAndCountAsBuyers() throws Exception {
		int before = Host.server.orders.size();
		// The second form uses a landline, a space and an ampersand in the address, and a size of
		// 10, so the sent values must arrive unaltered.
		String[][] forms = { { "张三", "1", "13812345678", "北京市朝阳区一号", "2" }, { "欧阳娜娜", "0", "0755-1234567", "深圳市南山区 科技园&二号", "10" } };
		for (String[] form : forms) {
			Order order = order(0);
			AlertDialog confirm = fill(order, form[0], form[1].equals("1"), form[2], form[3], form[4]);
			assertEquals("信息确认", shadowOf(confirm).getTitle());
			// The confirmation lists name, phone, address and quantity; sex is sent but not shown.
			assertEquals("姓名：" + form[0] + "\n电话:" + form[2] + "\n地址：" + form[3] + "\n订购数量：" + form[4], shadowOf(confirm).getMessage());
			// Confirming sends the order, and OK on the success reply finishes Order.
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.settle();
			AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("订购成功，我们会尽快与您联系", shadowOf(reply).getMessage());
			reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.settle();
			assertTrue(order.isFinishing());
			Map<String, String> sent = Host.server.orders.get(Host.server.orders.size() - 1);
			assertEquals("101", sent.get("id"));
			assertEquals(form[0], sent.get("name"));
			assertEquals(form[1], sent.get("sex"));
			assertEquals(form[2], sent.get("phone"));
			assertEquals(form[3], sent.get("address"));
			assertEquals(form[4], sent.get("size"));
		}
		assertEquals(before + 2, Host.server.orders.size());
		// Back returns to the grid, and reopening the page shows a buyer count two higher than
		// before.
		start.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		TextView people = (TextView) Host.open(start, 0).findViewById(R.id.people);
		Data.timer.cancel();
		assertEquals("限量50套\t已有" + (before + 2) + "人购买", people.getText().toString());
	}

	@Test
	public void emptyFieldOrCancelSendsNothing() throws Exception {
		int before = Host.server.orders.size();
		Order order = order(1);
		// An empty size gives the incomplete-information dialog instead of the confirmation.
		AlertDialog incomplete = fill(order, "张三", true, "13812345678", "北京市朝阳区一号", "");
		assertEquals("完整信息", shadowOf(incomplete).getTitle());
		assertEquals("请填写完整信息！", shadowOf(incomplete).getMessage());
		AlertDialog confirm = fill(order, "张三", true, "13812345678", "北京市朝阳区一号", "1");
		// Cancelling the confirmation sends nothing, so the order count is unchanged.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertEquals(before, Host.server.orders.size());
	}

	@Test
	public void eachFieldAcceptsOnlyItsForms() throws Exception {
		Order order = order(1);
		String[] valid = { "张三", "13812345678", "北京市朝阳区一号", "2" };
		int[] ids = { R.id.name, R.id.phone, R.id.address, R.id.size };
		String[] errors = { "请填写正确姓名", "请填写正确电话", "请填写完整信息", "请填写正确数量" };
		// Names take two to five Chinese characters. Phones are 11 digits: mobiles start 13, 15 or
		// 18, and landlines are an area code plus number, so 0755-1234567 passes but 0755-12345678
		// fails. Addresses need six characters after trimming. Sizes are whole numbers from zero
		// up.
		String[][] accepted = { { "张三", "欧阳娜娜娜" }, { "010-12345678", "0755-1234567", "13812345678", "15012345678", "18012345678" },
				{ "北京市朝阳区", " 北京市朝阳区一号 " }, { "0", "12" } };
		String[][] refused = { { "张", "欧阳娜娜娜娜", "zhang", "" }, { "12812345678", "1381234567", "010-1234567", "0755-12345678", "" },
				{ "北京市朝阳", "  北京市朝阳  ", "" }, { "1.5", "-1", "a", "" } };
		for (int f = 0; f < 4; f++) {
			EditText field = (EditText) order.findViewById(ids[f]);
			for (int ok = 0; ok < 2; ok++)
				for (String value : ok == 0 ? refused[f] : accepted[f]) {
					String[] form = valid.clone();
					form[f] = value;
					// The error is cleared before each try, so an error left from the previous
					// value cannot satisfy the check.
					field.setError(null);
					AlertDialog dialog = fill(order, form[0], true, form[1], form[2], form[3]);
					// Each value is the assertion message, so a failure names it. A refused value
					// must set the field's own error, and an accepted one none.
					assertEquals(value, ok == 0 ? "完整信息" : "信息确认", shadowOf(dialog).getTitle());
					assertEquals(value, ok == 0 ? errors[f] : null, field.getError() == null ? null : field.getError().toString());
					dialog.dismiss();
				}
		}
	}
}
