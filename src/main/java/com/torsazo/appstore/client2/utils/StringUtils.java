/*
 * Static helpers for merging HashMap arrays, formatting byte counts and second counts for display,
 * and testing or stripping whitespace in strings; no state is kept, so each call stands alone.
 */
package com.torsazo.appstore.client2.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	//用于将两个hashmap数组相加
	public static HashMap[] addHashMap(HashMap[] h1, HashMap[] h2){
		// When h2 is null the same h1 array comes back, not a copy; otherwise h1 must be non-null
		// and a new array holds h1's entries followed by h2's.
		HashMap[] add;
		if(h2!=null)
		{
		add=new HashMap[h1.length+h2.length];
		
		for(int i=0;i<h1.length;i++)
			add[i]=h1[i];
		for(int i=0;i<h2.length;i++)
			add[i+h1.length]=h2[i];
		return add;
		}
		else
			add=h1;
		return add;
	}
	
	
	
	
	 /** 
     * 字节大小换算单位
     * @param  filesize------输入的文件字节
     */  
     public static String getBytesUtil(long filesize){
    	 DecimalFormat df = new DecimalFormat("###,###,###.##"); 
    	 String bytesUtil = null;
    	// The unit is picked from whole kilobytes: 1536 gives 1536/1024 = 1, below 1024, so
    	// 1536/1024f = 1.5 prints as "1.5K"; the pattern adds thousands separators and at most two
    	// decimals.
    	if(filesize < 1024){
    		bytesUtil = df.format(filesize)+"B";
    	}else if((float)(filesize/1024) < 1024) {
    		bytesUtil = df.format(((float)filesize/1024))+"K";
    	}else{
    		// The kilobyte count is taken as an integer before the second division: 5,000,000
    		// gives 4882, then 4882/1024 ≈ 4.767, shown as "4.77M".
    		bytesUtil = df.format(((float)(filesize/1024))/1024)+"M";
    	}
    	return  bytesUtil;
     }
    
     
     
     
/** 
* 将秒数换算成"时:分:秒"格式的字符串；  
* @param  second------输入的秒|返回的字符串 
*/  
     public static String getTimeUtil(int second){  
     
    	 String timestr = "00:00:00";  
	// From 360000 seconds (100 hours) up the result is clamped to "99:59:59"; below that each
	// field is padded to two digits, e.g. 3725 gives m = 62 and s = 5, then 62/60 and 62%60 give
	// "01:02:05".
	if (second >= 100 * 60 * 60) {  
		timestr = "99:59:59"; 
	} else {
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setGroupingUsed(false);
		formatter.setMaximumIntegerDigits(2);
		formatter.setMinimumIntegerDigits(2);
		int s = second % 60;
		int m = second / 60;
		if (second < 60) {
			timestr = "00:00:"+formatter.format(second);
		} else if (m < 60) {
			timestr = "00:" + formatter.format(m) + ":"
					+ formatter.format(s);
		} else {
			timestr = formatter.format(m/60)+ ":"
			+ formatter.format(m%60) + ":" + formatter.format(s);
		}
	}
return timestr;  

}  
   
   
   /** 
   * 工具方法 判断字符串是否为空
   * @param str 需要判断的String
   * @return null或者"" 返回true,非空返回false
   */
   public static boolean isEmpty(String str) {
        // Only null and the zero-length string count as empty; a string of spaces returns false.
        return str == null || "".equals(str);
    }
   
   
	
	/**
	 * 去除字符串中的空格、回车、换行符、制表符等
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	
}
