/*
 * Runs the app's main screen. onCreate shows a scrolling logo and, when a network is present,
 * calls loading. loading fills the Data statics (device id, screen size, three server URLs) and
 * starts an SVN version check against the cache on external storage; with no card mounted, it has
 * Data load from the network instead. Background threads report back through handler codes: code 1
 * builds the tabbed layout, and the other codes show toasts or the update dialog. Tab changes put
 * each tab's stored view back and report the tab to the click URL; Back and the menu can delete
 * the cache directory.
 */
package com.norletor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.swing.AutoScrollTextView;
import com.norletor.util.DataBase;
import com.norletor.util.NetWork;
import com.norletor.util.SVN;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Start extends Activity {
	private TabHost th;
	private LayoutFactory lf;
	private Resources res;
	private Data data;
	private SVN svn;
	/**
	 * When true, Back puts the current tab's stored view back instead of leaving; a tab change and
	 * that restore both reset it to false.
	 */
	public boolean isback=false;
	@Override
	protected void onDestroy() {
		Log.v("onDestroy", ">>>>");
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		Log.v("onstart", ">>>>");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.v("onstop", ">>>>");
		super.onStop();
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * True only when an active network exists and reports itself available; with no active network
	 * the info is null, which gives false.
	 */
	public boolean netCheck(){
		ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cMgr.getActiveNetworkInfo();		
		return ni!=null&&ni.isAvailable();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.login);
	  res=getResources();
	  String[] logos=res.getStringArray(R.array.logo);
	  AutoScrollTextView auto=(AutoScrollTextView)findViewById(R.id.jingdu);
	  auto.setLogos(logos);
	  auto.init(getWindowManager());
	  auto.startScroll();
	  // Without a network nothing is loaded, and the login screen stays with only the toast.
	  if(netCheck())
		  loading();
	  else
	      Toast.makeText(this, "请检查本机网络连接", Toast.LENGTH_LONG).show();
    }	 
    /**
     * The timer thread must not touch views, so after 100 ms it only posts code 1, and handler
     * runs jumpLayout on the main thread where it was created.
     */
    public void startTimer(){
        new Timer().schedule(new MyTime(), 100);
    }
    private class MyTime extends TimerTask{
		public void run() {handler.sendEmptyMessage(1);}	
    }   
    /**
     * Stores the device id and the screen size as width x height, e.g. 480x800; linkUrl appends
     * both to each request it sends.
     */
    public void getPhoneSet(){
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
        Data.setImei(mTelephonyMgr.getDeviceId()); 
        Display display = getWindowManager().getDefaultDisplay(); 
        Data.setDisplay(display.getWidth()+"x"+display.getHeight()); 
    }
	/**
	 * Data and the URL statics are set before any background work starts, because SVN and NetWork
	 * read them and reach this activity through Data's getStart.
	 */
	public void loading(){
		data=Data.getData(this);
		getPhoneSet();
		String yuming=res.getString(R.string.yuming);
		// Each URL resource is a format template that receives the domain string through
		// String.format.
		Data.setcUrl(String.format(res.getString(R.string.click), yuming));
		Data.setvUrl(String.format(res.getString(R.string.verison), yuming));
		Data.setxUrl(String.format(res.getString(R.string.url), yuming));
		lf=new LayoutFactory(this);
	    // With a mounted card, the version file in the cache directory decides the check. A stored
	    // version goes to SVN for comparison. A missing file or directory reinitialises DataBase
	    // and passes null, which makes SVN download everything.
	    if(checkSD()){
	    	File f=Environment.getExternalStorageDirectory();
	    	Log.v("sdroot",f.getAbsolutePath());
	    	File root=new File(f.getAbsolutePath()+File.separator+res.getString(R.string.root));
	    	data.setRoot(root.getAbsolutePath());
	    	File versionFile=new File(root, "verison");
	    	if(root.exists()){
	    		if(versionFile.exists()){
				   String localVersion=DataBase.readText(versionFile);
				   Log.v("has verison", localVersion);
				   svn=SVN.check(localVersion);
	    		}else{
	    			Log.v("verison", "has lost");
	    			root.delete();
	    			DataBase.init();
	    			svn=SVN.check(null);
	    		} 	    		
	    	}else{
	    		Log.v("main root", "has lost");
	    		DataBase.init();
	    		svn=SVN.check(null);	    		
	    	}
	    }else{
	    	// Without a card nothing is cached, and the url resource itself goes to data.loading.
	    	data.loading(res.getString(R.string.url));
	    }			
	  }
    public boolean checkSD(){
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
	/**
	 * Codes arrive from other threads: 1 from startTimer or from SVN after saving, 2 from NetWork
	 * on a failed request, 4 from SVN when saving starts, and 5 from SVN when the installed
	 * versionCode differs from the server's. Code 3, sent when loading local data fails, falls to
	 * default like any unknown code.
	 */
	public Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:	
				jumpLayout();
				break;
			case 2:
				dialog("服务器繁忙，请稍后在试……");
				break;
			case 4:
				dialog("开始更新数据请等待");
				break;	
			case 5:
				download();break;
			default:
				dialog("数据损坏请尝试清空缓存");			
			}
		}	
	};	
	/**
	 * Both buttons end the process with System.exit(0); the update button first hands the download
	 * link to an app that can view it.
	 */
	private void download(){
		new AlertDialog.Builder(this)   
	    .setTitle("通知")   
	    .setMessage("有新版本，请您更新！")        
	    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {            
	        public void onClick(DialogInterface dialog, int which) {   
	        	Uri uri = Uri.parse(res.getString(R.string.download));  
	            Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	            startActivity(it);   
	        	System.exit(0);
	        } 
	    }).setNegativeButton("退出", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
	    }).show();		
	}
	/**
	 * Must run on the main thread, which is why background code reaches it through handler code 1;
	 * the main layout has to be set before initTab looks up the TabHost.
	 */
	public void jumpLayout(){
		setContentView(R.layout.main);
		initTab();
	}
	public void initTab(){
		th=(TabHost)findViewById(R.id.tabhost);
		th.setBackgroundDrawable(res.getDrawable(R.drawable.bg1));
		th.setup();
		final TabWidget tw=th.getTabWidget();
		th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {		
			// Cancels Data's timer, refills the tab's container with the view stored for that tag,
			// restyles every tab, then reports the tab to the click URL and ignores the reply.
			public void onTabChanged(String tab) {
				isback=false;
				if(Data.timer!=null) Data.timer.cancel();
		        List<String> list=Data.getData(null).getSeq();
		        Data d=Data.getData(null);
		    	LinearLayout l=d.getTabSpc().get(tab);    
			    l.removeAllViewsInLayout();
		    	View gv=d.getGvs().get(tab);
			    l.addView(gv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));			          				       
		        // This works because the loop below adds tabs in seq order, so a tag's index in
		        // seq equals its child position in the widget.
		        int index=list.indexOf(tab);
		        for (int i = 0; i <tw.getChildCount(); i++) { 
			     View tabView=tw.getChildAt(i);
		         TextView tv =(TextView) tw.getChildAt(i)
		           .findViewById(android.R.id.title);
		         if(i==index){
			      tabView.setBackgroundDrawable(res.getDrawable(R.drawable.hsselect));
		     	  tv.setTextColor(Color.BLACK);	
				 }else{
					 tabView.setBackgroundDrawable(res.getDrawable(R.drawable.hsnoselect));
					 tv.setTextColor(Color.DKGRAY);
				 }			
		        }
		        // The click URL already contains a '?', so NetWork appends system, imei and
		        // display with '&' on its own thread.
		        new NetWork(new Receive() {		
					public void receive(InputStream in) {	}
				}).getUrl(Data.getcUrl()+"?id="+tab+"&type=tab");				
		     }		
		});
		int i=0;
		// Adds one tab per tag in seq order, with LayoutFactory building the content; i follows
		// the widget child that each addTab creates, so its height (60), padding and title style
		// can be set.
		for(String tag:Data.getData(null).getSeq()){
			TabHost.TabSpec ts=th.newTabSpec(tag);
			th.addTab(ts.setIndicator(tag).setContent(lf));
			tw.getChildAt(i).getLayoutParams().height=60;
			TextView tv =(TextView) tw.getChildAt(i).findViewById(android.R.id.title);
			tv.setPadding(0, 0, 0,10);
			tv.setTextColor(Color.DKGRAY);	
			tv.setTextSize(20);
			tv.getPaint().setFakeBoldText(true);
			View tabView=tw.getChildAt(i);
			tabView.setBackgroundDrawable(res.getDrawable(R.drawable.hsnoselect));	
			i=i+1;
		}
	}		
	public TabHost getTh() {
		return th;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			Log.v("isback",String.valueOf(isback));
			// A detail view is open: put the tab's stored view back and consume the key.
			if(isback){
				if(Data.timer!=null) Data.timer.cancel();
				String tab=th.getCurrentTabTag();
		    	LinearLayout l=data.getTabSpc().get(tab);    
			    l.removeAllViewsInLayout();
		    	View gv=data.getGvs().get(tab);
			    l.addView(gv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));	
			    isback=false;
			    return true;
			}
			this.finish();
			// If a download completed (Data.getDown true), the cache is kept. Otherwise the cache
			// directory is emptied and removed before exit, so the next start downloads again.
			if(Data.getDown())System.exit(1);
			else{
				File f=Environment.getExternalStorageDirectory();
		    	File root=new File(f.getAbsolutePath()+File.separator+res.getString(R.string.root));
		    	Log.d("deleteFile",root.getAbsolutePath());
				DataBase.delAllFile(root.getAbsolutePath());
				root.delete();
				System.exit(1);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	public void call(String num){
		// ACTION_CALL dials at once without the dialer asking first, and it needs the CALL_PHONE
		// permission.
		Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+num));
		startActivity(intent);
	}
	public void dialog(String str){
	  Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		menu.addSubMenu(1,1,1,"清除缓存");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The cache is deleted before the user is asked; answering no leaves the app running
		// without it.
		if(item.getItemId()==1){
		File f=Environment.getExternalStorageDirectory();
    	File root=new File(f.getAbsolutePath()+File.separator+res.getString(R.string.root));
    	Log.d("deleteFile",root.getAbsolutePath());
		DataBase.delAllFile(root.getAbsolutePath());
		root.delete();
		Log.v("clear", "ok");
		new AlertDialog.Builder(Start.this)   
	    .setTitle("清除缓存")   
	    .setMessage("清除缓存需要重启程序，是否关闭程序？")        
	    .setPositiveButton("是", new DialogInterface.OnClickListener() {            
	        public void onClick(DialogInterface dialog, int which) {   
	           Start.this.finish();
	        } 
	    }).setNegativeButton("否", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
			}
	    }).show();
		}else{
			return true;
		}
		return true;
	}	
}
