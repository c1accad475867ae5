/*
 * Static helpers for the DRM agent. They provide timestamped logging under one tag, big-endian
 * integer reads and raw string reads from byte arrays, and lowercase hex encoding. One more checks
 * a rights object's display window and returns 0 or a GlobalNo permission code.
 */
package com.quatetix.DRMAgent;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DRMUtil {
	public static String g_sDRMLogTag = "DRMLOG";
	
	/**
	 * Each message is prefixed with the bracketed local time from getDateString.
	 */
	public static void log(String sLog) {
		Log.i(g_sDRMLogTag,"["+getDateString()+"]"+sLog);
	}
	
	public static String getDateString() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
		return sDateFormat.format(Calendar.getInstance().getTime()); 		
	}
	
	public static byte readByteFromByteArray(byte[] b,int nOffset) {
		return b[nOffset];
	}
	
	/**
	 * Reads two bytes big-endian as an unsigned value, so 0x01,0xFF gives 0x01FF = 511; the &0xFF
	 * stops negative bytes from sign-extending.
	 */
	public static int readShortFromByteArray(byte[] b,int nOffset) {
		int ret = 0;
		for (int i = 0; i<2; i++) {
			ret = ret << 8;
			ret += b[nOffset+i]&0xFF;
		}
		return ret;
	}
	
	/**
	 * Same loop over four bytes; the result wraps into int's sign, so FF FF FF FF returns -1.
	 */
	public static int readInt32FromByteArray(byte[] b,int nOffset) {
		int ret = 0;
		for (int i = 0; i<4; i++) {
			ret = ret << 8;
			ret += b[nOffset+i]&0xFF;
		}
		return ret;
	}
	
	public static long readLongFromByteArray(byte[] b,int nOffset) {
		long ret = 0;
		for (int i = 0; i<8; i++) {
			ret = ret << 8;
			ret += b[nOffset+i]&0xFF;
		}
		return ret;
	}	
	
	public static String readStringFromByteArray(byte[] b,int nOffset,int len) {
		// Decodes with the platform default charset.
		return new String(b, nOffset, len);
	}
	
	/**
	 * Single-digit values are zero-padded so each byte yields two lowercase characters, e.g. 0x0A
	 * gives "0a".
	 */
	public static String toHexString(byte[] bs) 
	{
		StringBuffer str = new StringBuffer();
		for (int i=0;i<bs.length;i++) {
			String tmp = Integer.toHexString(bs[i]&0xFF);
			if (tmp.length()==1)
				tmp = '0'+tmp;
			str.append(tmp);
		}
		return str.toString();
	}	
	
	//使用权限检查函数，若能使用则返回0；否则返回错误编号
    public static int checkRODisplayTime(String sStartTime,String sEndTime){
    	Date cur,start,end;
    	cur = Calendar.getInstance().getTime();
    	start = convertStringTimeToDate(sStartTime);
    	end   = convertStringTimeToDate(sEndTime);
		// A non-null bound that fails to parse denies permission, while a null bound leaves that
		// side open; with both null the check passes.
		if((sStartTime!=null&&start==null)||(sEndTime!=null&&end==null)) return GlobalNo.PERMISSION_NO_PERMISSION;
		if(start==null&&end==null)return 0;
		if(start!=null&&end!=null&&start.after(end)) return GlobalNo.PERMISSION_NO_PERMISSION;
		
		// A current time exactly equal to start or end passes, since before/after are strict.
		if(sStartTime!=null&&cur.before(start)) return GlobalNo.PERMISSION_NON_ARRIVAL;
		if(sEndTime!=null&&cur.after(end)) return GlobalNo.PERMISSION_OUT_OF_DATE;
		
		return 0;
    }	
    
	private static Date convertStringTimeToDate(String time)
	{
		if(time == null)
			return null;
	    Date d = null;
	    //     1234567890123456789
	    // format "2011-07-18T10:02:12Z"
	    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    // The 'Z' is matched as literal text, so the time is read in the device's default zone; a
	    // parse failure is swallowed and null returned.
	    try {
	        d = s.parse(time);
	    } catch (Exception e) {
	    }
	    return d;
	}	    
}
