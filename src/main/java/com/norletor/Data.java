/*
 * Keeps one shared store of the shop catalogue together with static settings (service URLs,
 * display, device id, a download flag). The catalogue maps each tab key to its list of Shop and
 * also indexes every shop by id, and the store keeps the per-tab layouts and grids that
 * LayoutFactory builds. It is filled either from the network, where loading starts a NetWork
 * request whose XML reply arrives in receive, or from disk through loadLocal. Both paths finish by
 * sending message 1 to the Start handler. getData(start) must first be called with a non-null
 * Start before getData() or getData(null) return anything.
 */
package com.norletor;

import android.util.Log;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norletor.util.DataBase;
import com.norletor.util.NetWork;
import com.norletor.util.ParserXML;
import com.norletor.util.Session;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class Data implements Receive
{
	/**
	 * Shared countdown timer: getPageCon stores the timer it starts here so the back button can
	 * cancel it.
	 */
	public static Timer timer;
	private String root;
	/**
	 * Ordered tab keys read from the seq file; a numbered data directory such as "2" maps to
	 * seq.get(2).
	 */
	private List<String> seq = new ArrayList<String>();
	private static String xUrl;

	public static TextView timeText;

	private static String vUrl;
	private static String cUrl;
	private HashMap<String, List<Shop>> datas;
	private HashMap<String, LinearLayout> views;
	private HashMap<String, GridView> gvs;
	private static Data data;
	private Start start;
	private String selectId;
	private HashMap<String, Shop> shopsById;
	private static boolean down = true;
	private static String display;
	private static String imei;

	public static void setDisplay(String d)
	{
		display = d;
	}
	
	public static String getDisplay()
	{
		return display;
	}
	
	public static void setDown(boolean d)
	{
		down = d;
	}
	
	public static boolean getDown()
	{
		return down;
	}
	
	public static String getvUrl()
	{
		return vUrl;
	}
	
	public static String getcUrl()
	{
		return cUrl;
	}
	public static String getxUrl()
	{
		return xUrl;
	}
	public static void setvUrl(String url)
	{
		vUrl=url;
	}
	public static void setcUrl(String url)
	{
		cUrl=url;
	}
	public static void setxUrl(String url)
	{
		xUrl=url;
	}
	public static String getImei()
	{
		return imei;
	}
	
	public static void setImei(String i)
	{
		imei = i;
	}
	
	
	public String getRoot()
	{
		return root;
	}

	public Data setRoot(String root)
	{
		this.root = root;
		return this;
	}

	private Data(Start start)
	{
		this.start=start;
		views = new HashMap<String, LinearLayout>();
		shopsById = new HashMap<String, Shop>();
		gvs = new HashMap<String, GridView>();
	}

	public  HashMap<String, List<Shop>> getDatas()
	{
		return datas;
	}
	
	public void setDatas(HashMap<String, List<Shop>> datas)
	{
		this.datas = datas;
	}
	
	public String getSelectId()
	{
		return selectId;
	}

	public void setSelectId(String selectId)
	{
		this.selectId = selectId;
	}

	/**
	 * Creates the instance only when a Start is given and none exists yet; later calls ignore the
	 * argument, and calls made with null before creation return null.
	 */
	public static Data getData(Start start)
	{
		if (start != null && data == null)
		{
			data = new Data(start);
		}
		return data;
	}

	public void loading(String url)
	{
		new NetWork(this).getUrl(url);
	}

	/**
	 * Replaces datas with the parsed reply but adds to shopsById without clearing it, so ids from
	 * earlier loads stay; when two lists hold the same id, the later put wins.
	 */
	public void receive(InputStream in)
	{
		Log.v("parser", "xml");
		datas = ParserXML.parserShop(ParserXML.parser(in));
		Log.v("xml", "parserOk");
		for(Map.Entry<String, List<Shop>> e : datas.entrySet())
			for(Shop s : e.getValue())
			{
				shopsById.put(s.getId(), s);
			}
		start.handler.sendEmptyMessage(1);
	}

	
	public static Data getData()
	{
		return data;
	}
	
	public static void setData(Data data)
	{
		Data.data = data;
	}

	public List<Shop> get(String se)
	{
		return datas.get(se);
	}
	
	public HashMap<String, Shop> getShops()
	{
		return shopsById;
	}
	public HashMap<String, LinearLayout> getTabSpc()
	{
		return views;
	}

	public HashMap<String, GridView> getGvs()
	{
		return gvs;
	}

	public Start getStart()
	{
		return start;
	}

	public List<String> getSeq()
	{
		Log.v("getseq",seq.size()+"");
		return seq;
	}


	/**
	 * Needs setRoot first. seq is never cleared, so each call appends again. With five or fewer
	 * colon-separated entries every entry is added, duplicates included ("a:a:b" gives three);
	 * with more than five, repeats are skipped.
	 */
	public void loadLocal()
	{
		String seqs = DataBase.readText(new File(root + File.separator + "seq"));
		String[] ss = seqs.split(":");
		Log.v("loacl seq",""+ss.length);
		for(String s :ss)
			if(ss.length>5)
			{
				if(!seq.contains(s))
					seq.add(s);
			}else
				seq.add(s);
		
		File rootFile = new File(root);
		// listFiles returns null when root is not a readable directory, and the loop below then
		// throws a NullPointerException.
		File[] labs = rootFile.listFiles();
		datas = new HashMap<String, List<Shop>>();
		for (File f : labs)
		{
			if (f.isDirectory())
			{
				// directory names are indexes into the tab sequence
				String key = seq.get(Integer.parseInt(f.getName()));
				List<Shop> shops = Session.load(f);
				datas.put(key, shops);
			}
		}
		// Indexes the loaded shops by id the same way receive does.
		for(Map.Entry<String, List<Shop>> e : datas.entrySet())
			for(Shop s : e.getValue())
			{
				shopsById.put(s.getId(), s);
			}
		Log.v("AllShop","has been load");
		start.handler.sendEmptyMessage(1);
		
	}
	
	public static Shop getSelectShop()
	{
		Log.v("selectid",data.selectId);
		// Returns null when selectId matches no loaded shop.
		return data.shopsById.get(data.selectId);
	}

	public static String getRootPath()
	{
		return data != null?data.root :null;
	}
}
