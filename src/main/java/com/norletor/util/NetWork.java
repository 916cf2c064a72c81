/*
 * Sends one HTTP GET per instance on its own thread. getUrl stores the address and starts the
 * thread, whose run calls linkUrl. linkUrl adds the device parameters, sends the request with
 * 20-second timeouts and passes the response body to the Receive callback. gotoUrl is a blocking
 * static GET that discards the response.
 */
package com.norletor.util;

import android.os.Build;
import android.util.Log;

import com.norletor.Data;
import com.norletor.Receive;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetWork extends Thread {
  private String url;
  private Receive rec;
  public NetWork(Receive rec){
	  this.rec=rec;
  }
  public void getUrl(String url){
	  this.url=url;
	  start();
  }
  public void linkUrl(String url){
    String requestUrl=null;
    try {
     // "list" becomes "list?imei=…&display=…", while a URL that already has a query, such as
     // "c?id=3", also gets system set to the OS release.
     if(url.indexOf("?")==-1)
	    requestUrl=url+"?imei="+Data.getImei()+"&display="+Data.getDisplay();
    else
    	requestUrl=url+"&system="+Build.VERSION.RELEASE+"&imei="+Data.getImei()+"&display="+Data.getDisplay();
	Log.v("send->url", requestUrl);
	HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, 20000);
    HttpConnectionParams.setSoTimeout(params, 20000);
	HttpClient client = new DefaultHttpClient(params);
	HttpGet request = new HttpGet(requestUrl);					
	HttpResponse response= client.execute(request);
	InputStream in = response.getEntity().getContent();
	// The receiver reads the stream on this thread, so an exception inside receive also ends up as
	// handler code 2.
	rec.receive(in);	    
	}catch(Exception e){
    e.printStackTrace();
    Data.getData(null).getStart().handler.sendEmptyMessage(2);
	}
}
  public static void gotoUrl(String url){
	  try { 
	  Log.v("send->url", url);
		HttpParams params = new BasicHttpParams();
		HttpClient client = new DefaultHttpClient(params);
		HttpGet request = new HttpGet(url);
		client.execute(request);	     
	}catch(Exception e){
	    e.printStackTrace();	
	}
  }
  @Override
	public void run() {
	  linkUrl(url);
  }
}
