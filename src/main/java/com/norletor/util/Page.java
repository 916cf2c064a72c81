/*
 * Holds one shared page cursor that wraps around. getPage(true) replaces it with a new cursor at
 * page 0, and getPage(false) returns the current one. Each move posts message 2 with the page
 * number as the "page" int, so setHandler must be called first.
 */
package com.norletor.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norletor.Shop;

public class Page {
  private int newPage=0;
  private int lastPage;
  private Handler handler;
  private static Page page;
  public static Page getPage(boolean create){
	if(create)page=new Page();
	return page;
  }
  private Page(){}
  public Page setHandler(Handler handler){
	this.handler=handler;  
	return this;
  }
  public Page setShop(Shop shop){
	  // lastPage holds the last index, so 5 pages gives 4.
	  this.lastPage=shop.getTotal()-1;
	  Log.v("totle", String.valueOf(lastPage));
	  return this;
  }
  
  public void getNext(){
	// With lastPage 4, moving next from 4 gives 0, and moving previous from 0 gives 4.
	newPage=newPage+1>lastPage?0:newPage+1;
	this.sendData(newPage);
  }  
  public void getPrevious(){
	newPage=newPage-1<0?lastPage:newPage-1;
	this.sendData(newPage);
  }
  public void sendData(int page){
	Log.v("page", String.valueOf(page));
    Message msg=new Message();
    Bundle bundle=new Bundle();
    bundle.putInt("page", page);
    msg.setData(bundle);
    msg.what=2;
    handler.sendMessage(msg);
  }
}
