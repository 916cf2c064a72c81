/*
 * Checks the server's data version on a background thread and chooses between reusing the cached
 * shop data and downloading it again. check starts the thread, and run fetches the version URL
 * through NetWork on that same thread, which calls receive with a JSON body holding "version" and
 * "system". A "system" value different from the installed versionCode posts code 5 for the update
 * dialog. Otherwise the local version decides: none or a different one downloads and saves fresh
 * data, and a match loads the local copy.
 */
package com.norletor.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.norletor.Data;
import com.norletor.Receive;
import com.norletor.Shop;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SVN extends Thread implements Receive {
	private String v;	
	public SVN(String version){
		v=version;
	}
	public static SVN check(String version){
		SVN svn=new SVN(version);
		svn.start();
		return svn;
	}
	public void run(){
		new NetWork(this).linkUrl(Data.getvUrl());
	}
	
	public void receive(InputStream in) {
		String result=new String(DataFormat.toByte(in));
		// If the body isn't valid JSON, version stays "1", so a cached version "1" loads locally
		// and any other value triggers a download.
		String version="1";
		Data data=Data.getData(null);
		try {
			JSONObject banben=new JSONObject(result);
			version=banben.getString("version");
			String system=banben.getString("system");
			try {
				PackageInfo info=data.getStart().getPackageManager().getPackageInfo(data.getStart().getPackageName(), 0);
				String installedSystem=String.valueOf(info.versionCode);
			    // Both sides are compared as strings, e.g. versionCode 3 becomes "3".
			    if(!installedSystem.equals(system)){
				    data.getStart().handler.sendEmptyMessage(5);
				    return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.v("serviceVerison", version);
		if(v==null){
			saveShops(version.trim());			
			data.getStart().handler.sendEmptyMessage(1);
		}
		else if(v.equals(version.trim())){
			Log.v("to load local", "<<<<<<<<<<<<");
			try{
				Data.getData(null).loadLocal();
			}catch(Exception e){
				e.printStackTrace();
				// Start's handler has no case for code 3, so it shows its default message.
				Data.getData(null).getStart().handler.sendEmptyMessage(3);
			}
		}else {
			File root=new File(Data.getData(null).getRoot());
			root.delete();
			DataBase.init();
			saveShops(version.trim());
			data.getStart().handler.sendEmptyMessage(1);
		}	
	}	
	/**
	 * setDown(false) comes first so that leaving mid-download deletes the partial cache. The
	 * download runs synchronously on this thread with Data as the receiver. The version file is
	 * written only after every shop and the seq list are saved, so an interrupted save leaves no
	 * version file and the next start downloads again.
	 */
	public void saveShops(String v){
    Data data=Data.getData(null);
	Data.setDown(false);
	data.getStart().handler.sendEmptyMessage(4);
	new NetWork(data).linkUrl(Data.getxUrl());
	// A failed download leaves the shop lists unset: nothing is saved, so the next start downloads
	// again.
	if(data.getDatas()==null)
		return;
	Log.v("startSave", ">>>>>");
	Map<String,Shop> map=data.getShops();
	Log.v("save size", String.valueOf(map.size()));
	Set<Entry<String, Shop>> set=map.entrySet();
	for(Entry<String,Shop>e:set)
		Session.saveShop(e.getValue());
	Session.saveSeq(data.getSeq());
	DataBase.writeVersion(v);
	Data.setDown(true);
	Log.v("savaOk", ">>>");
	}
}
