/*
 * Compares millisecond timestamps with the current clock; timer renders the remaining minutes as
 * days, hours and minutes, e.g. 1500 minutes gives 1, 1, 0.
 */
package com.norletor.util;

import java.util.Date;

public class DateTimer {
  public static long check(long now,long target){
	  return target-(now-(new Date()).getTime());
  }	
  
  public static String timer(long time){
	  Date nowtime=new Date();
	  long min=(time-nowtime.getTime())/60000;
	  long dayMinutes=24*60;
	  long h=(min%dayMinutes)/60;
	  long d=min/dayMinutes;
	  long m=(min%dayMinutes)%60;
	  return "剩余："+d+"天"+h+"小时"+m+"分";
  }
}
