/*
 * Builds the content of each tab and swaps between a shop grid and a shop detail page. Each tab
 * gets a vertical layout holding a three-column grid of that tab's shops, and both are registered
 * in Data under the tab tag. A grid click records the selected shop and requests its item data
 * from the cUrl service. receive turns the reply into a string and posts message 1, and the
 * handler then replaces the grid with the detail page from getPageCon. Page posts message 2 to
 * show another picture, a 600 ms timer posts message 3 to refresh the countdown, and the back
 * button cancels that timer and puts the stored grid back.
 */
package com.norletor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.norletor.swing.MyTextView;
import com.norletor.util.DataFormat;
import com.norletor.util.DateTimer;
import com.norletor.util.NetWork;
import com.norletor.util.Page;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LayoutFactory implements TabHost.TabContentFactory,
		AdapterView.OnItemClickListener, Receive
{

	private Start start;
	private ProgressDialog progress;
	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);
	private Map<String, ImageView> mainPicture = new HashMap<String, ImageView>();
	/**
	 * Created without a Looper argument, so it delivers messages on the thread that built this
	 * factory; timer and network callbacks post here to change views.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// progress is assigned by the click handlers before any request whose reply arrives
			// here; a countdown tick also closes a dialog that is still open.
			if (progress.isShowing())
				progress.dismiss();
			switch (msg.what)
			{
			case 1:
				String tag = start.getTh().getCurrentTabTag();
				LinearLayout first = Data.getData(null).getTabSpc().get(tag);
				first.removeAllViewsInLayout();
				View v = getPageCon(Data.getSelectShop(), msg.getData().getString("time"));
				first.addView(v, layoutParams);
				first.invalidate();
				break;
			case 2:
				int page = msg.getData().getInt("page");
				Log.v("goto page",page+"");
				// The page index selects from the shop's page drawables and is shown on the detail
				// image registered under the shop id in getPageCon.
				ImageView iv = mainPicture.get(Data.getSelectShop().getId());
				iv
						.setBackgroundDrawable(Data.getSelectShop().getPages()
								.get(page));
				iv.invalidate();
				break;
			case 3 :
				long target = msg.getData().getLong("time");
				 Data.timeText.setText(DateTimer.timer(target));
				 Data.timeText.invalidate();
			}
		}
	};

	public LayoutFactory(Start start)
	{
		this.start = start;
		init();
	}

	private void init()
	{

	}

	/**
	 * Registering the layout in getTabSpc lets the handler and the back button find this tab's
	 * container by its tag later.
	 */
	public View createFirst(String tag)
	{

		LinearLayout first = new LinearLayout(start);
		first.setOrientation(LinearLayout.VERTICAL);
		setFirstCon(tag, first);
		Data.getData(null).getTabSpc().put(tag, first);
		first.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return first;
	}

	private void setFirstCon(String tag, LinearLayout first)
	{
		GridView gv = getGrid();
		// The grid is stored so the back button can re-add this same instance instead of
		// rebuilding it.
		Data.getData(null).getGvs().put(tag, gv);
		gv.setAdapter(getAdapter(tag));
		gv.setPadding(10, 10, 10, 0);
		first.addView(gv, layoutParams);

	}

	private class MySimpleAdapter extends SimpleAdapter
	{

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}

		// the bound value is the shop id; show that shop's icon
		public void setViewImage(ImageView v, String value)
		{
			Shop sp = Data.getData(null).getShops().get(value);
			// Depends on shopsById already holding every id shown in the grid.
			v.setImageDrawable(sp.getIcon());
		}

	}

	public View createTabContent(String tag)
	{
		Log.v("tag", tag);
		return createFirst(tag);
	}
	
	public GridView getGrid()
	{
		// Three fixed 90-pixel columns; STRETCH_SPACING spreads the extra width into the gaps
		// between them.
		GridView gv = new GridView(start);
		gv.setNumColumns(3);
		gv.setHorizontalSpacing(15);
		gv.setVerticalSpacing(15);
		gv.setColumnWidth(90);
		gv.setStretchMode(GridView.STRETCH_SPACING);
		gv.setOnItemClickListener(this);
		return gv;
	}
	
	public SimpleAdapter getAdapter(String key)
	{
		Data data = Data.getData(null);
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		// The key must exist in datas, or list is null and sorting throws.
		List<Shop> list = data.get(key);
		// Sorts the shared list in place by seq as a number, so list positions match grid positions.
		// onItemClick relies on this to turn the clicked index into a shop.
		Collections.sort(list, new Comparator<Shop>(){

			public int compare(Shop sp1, Shop sp2)
			{
				// Each seq must parse as an int, and the comparison is numeric, so "2" sorts
				// before "10".
				return Integer.parseInt(sp1.getSeq()) - Integer.parseInt(sp2.getSeq());
			}
			
		});
		for (int i = 0; i < list.size(); i++)
		{
			Shop sp = list.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", sp.getId());
			map.put("text", sp.getName());
			menuList.add(map);
		}
		// The "id" value is bound to the icon view, which MySimpleAdapter turns into the shop's
		// image, and "text" is bound to the label.
		SimpleAdapter saMenuItem = new MySimpleAdapter(start, menuList,
				R.layout.meunitem, new String[] { "id", "text" }, new int[] {
						R.id.icon, R.id.text });
		return saMenuItem;
	}

	public void onItemClick(AdapterView<?> av, View v, int i, long j)
	{
		String tag = start.getTh().getCurrentTabTag();
		Data data = Data.getData(null);
		// Position i is valid because getAdapter sorted this same list in grid order.
		Shop sp = data.get(tag).get(i);
		// The selection is set before the request so that the handler, getPageCon and setTel can
		// read the shop through Data.getSelectShop.
		data.setSelectId(sp.getId());
		progress = ProgressDialog.show(start, "加载数据", "loading...");
		start.isback = true;
		// For shop id 42 this requests cUrl + "?id=42&type=item"; the reply comes back through
		// receive below.
		new NetWork(this).getUrl(Data.getcUrl() + "?id="
				+ sp.getId() + "&type=item");
	}

	public View getPageCon(Shop shop, String time)
	{
		View v = start.getLayoutInflater().inflate(R.layout.firsttablayout,
				null);
		ImageButton next = (ImageButton) v.findViewById(R.id.next);
		ImageView pic = (ImageView) v.findViewById(R.id.content);
		// Registered so handler case 2 can swap this image when the page changes.
		mainPicture.put(shop.getId(), pic);
		// The navigation buttons below fetch this configured Page with getPage(false) and ask it
		// for the next or previous page.
		Page.getPage(true).setHandler(handler).setShop(Data.getSelectShop());
		next.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				Page page = Page.getPage(false);
				progress = ProgressDialog.show(start, "接收数据", "loading...");
				page.getNext();
			}
			
		});
		ImageButton previous = (ImageButton)v.findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				Page page = Page.getPage(false);
				progress = ProgressDialog.show(start, "接收数据", "loading...");
				page.getPrevious();
			}
			
		});
		TextView timeText = (TextView) v.findViewById(R.id.time);
		TextView people = (TextView) v.findViewById(R.id.people);
		timeText.setVisibility(View.VISIBLE);
		people.setVisibility(View.VISIBLE);
		// long responses carry "now:target:limit:buyers" for a timed offer
		if(time.length()>20)
		{
			// For "1000000000:1000360000:50:12", now is 1000000000, the target starts at
			// 1000360000 and is adjusted by DateTimer.check, and the text reads limit 50 with 12
			// buyers. A reply of 20 characters or fewer removes both views instead.
			String[] str = time.split(":");
			long now = Long.parseLong(str[0]);
			long times = Long.parseLong(str[1]);
			times = DateTimer.check(now, times);
			timeText.setText(DateTimer.timer(times));
			// Exposed through Data so handler case 3 can update this view on each tick.
			Data.timeText = timeText;
			people.setText("限量"+str[2]+"套\t已有"+str[3]+"人购买");
			Timer myTime = new Timer();
			Data.timer = myTime;
			// Ticks first after 600 ms and then every 600 ms on the timer's own thread; each tick
			// only posts to the handler.
			myTime.schedule(new MyTime(times, shop.getId()), 600, 600);
		}else
		{
			LinearLayout l = (LinearLayout)v.findViewById(R.id.mainl);
			l.removeView(people);
			l.removeView(timeText);
		}

		setTitle(v, shop);
		setDers(v, shop);
		setContent(v, shop);
		setBack(v, shop);
		setTel(v);
		setOrder(v, shop);
		return v;
	}
	/**
	 * Carries a fixed target, so every tick asks DateTimer.timer to format the same value; the id
	 * goes into the bundle, but case 3 does not read it.
	 */
	private class MyTime extends TimerTask
	{
		long target;
		String id;
		public MyTime(long target, String id)
		{
			this.target = target;
			this.id = id;
		}
		public void run()
		{
			Message msg = new Message();
			msg.what = 3;
			Bundle data = new Bundle();
			data.putLong("time", target);
			data.putString("id", id);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		
	}
	
	private void setOrder(View v, Shop shop)
	{
		ImageButton ib = (ImageButton) v.findViewById(R.id.orderbt);
		
		final String id = shop.getId();
		ib.setOnClickListener(new View.OnClickListener(){

			public  void onClick(View v)
			{
				// Opens the Order activity and passes the shop id under the "id" extra.
				Intent intent = new Intent(start,Order.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				intent.putExtras(bundle);
				start.startActivity(intent);
			}
			
		});
	}

	private void setContent(View v, Shop shop)
	{
		ImageView i = (ImageView) v.findViewById(R.id.content);
		i.setBackgroundDrawable(shop.getFirstPage());
	}

	private void setDers(View v, Shop shop)
	{ 
        MyTextView t = (MyTextView) v.findViewById(R.id.ders);
        // A null or whitespace-only description removes its view from the layout instead of
        // showing empty text.
        if(shop.getText() == null || "".equals(shop.getText().trim()))
        {
        	LinearLayout l = (LinearLayout)v.findViewById(R.id.mainl);
        	l.removeView(t);
        }
        else
        {
        	t.setText(shop.getText());
        }
	}

	private void setTitle(View v, Shop shop)
	{
		ImageView i = (ImageView) v.findViewById(R.id.title);
		i.setBackgroundDrawable(shop.getTitle());
	}

	private void setTel(View v)
	{
		ImageButton ib = (ImageButton) v.findViewById(R.id.tel);
		// Reads the number from the selected shop rather than from a parameter; when there is no
		// number, the call button is removed.
		String tel = Data.getSelectShop().getTel();
		if(tel == null || "".equals(tel))
		{
			LinearLayout l = (LinearLayout)v.findViewById(R.id.mainl);
			l.removeView(ib);
		}
		else
		{
			ib.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// report the call to the server, ignoring the response
					new NetWork(new Receive(){

						public void receive(InputStream in)
						{
						}
						
					}).getUrl(Data.getcUrl() + "?id="
							+ Data.getData(null).getSelectId()
							+ "&type=tel"); 
					// The tel-type report is sent first, and start.call then receives the number.
					start.call(Data.getSelectShop().getTel());
				}
			});
		}
	}

	private void setBack(View v, Shop shop)
	{
		Button b = (Button) v.findViewById(R.id.back);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Undoes the detail view by clearing isback, stopping countdown ticks and putting
				// back the grid stored for the current tab.
				start.isback = false;
				if(Data.timer != null)
					Data.timer.cancel();
				String tag = start.getTh().getCurrentTabTag();
				Data data = Data.getData(null);
				LinearLayout first = data.getTabSpc().get(tag);
				first.removeAllViewsInLayout();
				View gv = data.getGvs().get(tag);
				first.addView(gv, layoutParams);
			}
		});

	}

	public void receive(InputStream in)
	{
		// Reads the whole reply into bytes and decodes it with the platform default charset.
		// Posting it lets the view swap run on the handler's thread.
		String time = new String(DataFormat.toByte(in));
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("time", time);
		msg.what = 1;
		msg.setData(b);
		handler.sendMessage(msg);
	}


}
