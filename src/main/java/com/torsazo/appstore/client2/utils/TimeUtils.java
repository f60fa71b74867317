/*
 * Reads the active network type and renders the current clock, date and weekday as display
 * strings. Each method asks Calendar for the time afresh; only getWeekNumber goes through
 * getCalendar, which logs the default zone and locale before building the calendar.
 */
package com.torsazo.appstore.client2.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

	
	/**
	 * 获取网络状态信息
	 * 
	 * @param context
	 * @return -1：无网络<br>
	 *         其他：当前活动网络的类型（NetworkInfo.getType()）
	 */
	@SuppressWarnings("deprecation")
	public static int getNetType(Context context) {
		// Stays -1 when there is no active network; otherwise the active network's
		// ConnectivityManager type constant is returned.
		int netType = -1;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			netType = networkInfo.getType();
		}
		return netType;
	}
	
	
	/**
	 * 当前的时间（小时：分钟）
	 * @return
	 */
	public static String getHourNumbers()
	{	
			String String_result = "";
			Calendar calendar = Calendar.getInstance();
			// Hour and minute are each split into tens and units digits so that single-digit
			// values keep a leading zero: 9:05 gives 0, 9, 0, 5, joined as "09 : 05".
			int[] timeNumber = { (calendar.get(Calendar.HOUR_OF_DAY))/10%10,(calendar.get(Calendar.HOUR_OF_DAY))%10, (calendar.get(Calendar.MINUTE))/10%10, (calendar.get(Calendar.MINUTE))%10 };			
			for (int i = 0; i < timeNumber.length; i++) {
				String_result += timeNumber[i];
				if (i == 1) {
					String_result += " : ";
				}
			}
		return String_result;
	}
	
	/**
	 * 当前的日历
	 * @return
	 */
	public static Calendar getCalendar(){
		java.util.TimeZone zone = TimeZone.getDefault();
		Log.d("MenuUtils", "zone = " + zone.getDisplayName());
		Locale local = Locale.getDefault();
		Log.d("MenuUtils", "create Calendar, timeZone is : "
				+ zone.getID() + " ,Locale is : " + local.getLanguage());
		
		Calendar c = Calendar.getInstance(zone, local);
		 return c;
	}
	
	
	/**
	 * 获取当前星期数，0、1..6依次为周日，周一...周六
	 * @return
	 */
	public static int getWeekNumber(){
		 Calendar c = getCalendar();
         int w = c.get(Calendar.DAY_OF_WEEK);
         // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the 0–6 index
         // that getWeekList uses.
         return ((w-1)%7);
	}
	
	/**
	 * 星期名称列表，下标0-6依次为周日-周六
	 * @return
	 */
	public static String[] getWeekList()
	{
		String[] strArrayWeeK = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
		  
		return strArrayWeeK;
	}

	
	/**
	 * 当前的日期
	 * @return
	 */
	public static String getYearNumbers() {
		String String_result1 = "";
		int[] timeNumber = new int[4];
		timeNumber[1]=1;timeNumber[3]=1;
		String[] String_numback = new String[4];
		// Day digits come first, then month digits, with "/" after the second digit, and
		// Calendar.MONTH is zero-based, hence the +1: 5 March gives "05/03".
		timeNumber[0] = (Calendar.getInstance().get(Calendar.DAY_OF_MONTH))/10%10;
		timeNumber[1]=(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))%10;
		timeNumber[2]=(Calendar.getInstance().get(Calendar.MONTH)+1)/10%10;
		timeNumber[3]=(Calendar.getInstance().get(Calendar.MONTH)+1)%10;		
		for (int i = 0; i < timeNumber.length; i++) {
			String_numback[i] = String.valueOf(timeNumber[i]);
		}
		for (int i = 0; i < String_numback.length; i++) {
			String_result1 += String_numback[i];
			if (i == 1) {
				String_result1 += "/";
			}
		}
		return String_result1;
	}
	
	/**
	 * 当前的完整日期
	 * @return
	 */
	public static String getDate(){
		
		int datenumber = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int monthnumber = Calendar.getInstance().get(Calendar.MONTH)+1;
		
		// No padding here: 5 March gives "3月5日".
		return monthnumber+"月"+datenumber+"日";
	}
}
