/*
 * Provides one shared object that opens a native terminal handle, counts the callers using it, and
 * closes the handle when the last caller releases it. It also exposes native terminal operations
 * and plain error and debug fields. Call initTerminal before the handle is used and destoryOne
 * once for each successful initTerminal.
 */
package com.quatetix.SWCrypto;

import com.quatetix.crypto.DrmLibrary;

/**
 * 单例，封装终端相关的本地方法
 *
 */

public class SWCrypto {

  // ---------单例-----------//
  private static volatile SWCrypto instance = null;    
  /**
   * Double-checked locking: the volatile field lets threads that skip the lock see a fully
   * constructed object.
   */
  public static SWCrypto getInstance() {  
	  	if(instance==null) {
	  		synchronized (SWCrypto.class) {
	  			if(instance==null) {
	  				instance=new SWCrypto();
	  			}
	  		}
	  	}
	    return instance;  
  } 
  
  
  /**
   * Private, so getInstance is the only way to obtain an object; it creates a DrmLibrary before
   * any native method here runs.
   */
  private SWCrypto() {
	  new DrmLibrary();
  }   
  
  /**
   * -1 means no terminal is open; any other value is what openTerminalJNI returned.
   */
  private long hkey=-1;
  /**
   * Successful initTerminal calls not yet matched by destoryOne.
   */
  private int connected = 0;  
  private String debugInfo;//打印调试信息
  private long errno;//返回错误码
  
  
  public synchronized boolean  initTerminal(byte[] pfxData, byte[] pfxPwd, byte[] caCertData,byte[] signPinBuf, int caCertId) {
	  connected++;
	  // Only the first call while no terminal is open uses its arguments; later calls return true
	  // without opening again. A failed open is not counted as a connection.
	  if(hkey==-1) {
		  long ret = openTerminalJNI(pfxData, pfxPwd, caCertData, signPinBuf, caCertId);
		  if(ret==-1) {
			  connected--;
			  return false;
		  }
		  hkey = ret;
		  return true;
	  }
	  return true;
  }
  
  /**
   * Two initTerminal calls then two destoryOne calls: the first destoryOne leaves connected at 1
   * and returns true; the second closes the terminal.
   */
  public synchronized boolean  destoryOne() {
	  boolean ret = false;
	  connected--;
	  // Other connections keep the terminal open. The last one closes it; a failed close keeps the
	  // handle and returns false.
	  if(connected>0) {
		  return true;
	  }
	  // If the count reaches zero or below with no open handle, the method returns false.
	  if(hkey!=-1) {
		  int t = CloseTerminal();
		  if(t==0) {
			  ret = true;
			  hkey=-1;
			  // Clearing the singleton makes the next getInstance build a new object with hkey -1
			  // and a zero count.
			  instance=null;
		  }  
	  }
	  return ret;
  }
  
  
  private native long openTerminalJNI(byte[] pfxData, byte[] pfxPwd, byte[] caCertData,byte[] signPinBuf, int caCertId);//打开终端
  
  private native int CloseTerminal();//关闭终端

  public native byte[] getTerminalSpec();
  
  public native byte[] getTerminalID();

  public native byte[] getTerminalAppVersion(byte[] appName);

  public native byte[][] getTerminalEnv();

  public native Envelop signTerminalRequest(byte[] response, int oid, int hk, byte[] noResponse, byte[] url);

  public native byte[] unpackageData(byte[] response, int oid, int data, byte[] url, byte[] ipParam);

  public native byte[] packageData(byte[] paramDataOpen, int data, int paramInt1, byte[] paramInt2, byte[] modeFlag);

  public native byte[] getCertInfo();

  public native byte[] getAuthCode();

  public native int setAuthCode(byte[] pkgName, int installFlag, byte[] authCode);

  public native byte[] createAuthRequest();
  // 添加下载任务
  public native int addDownloadTask(int taskType, int protocol, byte[] source, byte[] cacert, byte[] savePath,
            byte[] checkValue, byte[] info, byte[] taskName, byte[] url,
            byte[] requestParam,  byte[] urlParam, byte[] extParam, byte[] redirectPath,
            byte[] savePath1, byte[] startTaskFlg, byte[] key, int keyLen, byte[] sourceName, int timeout,
            byte[] testFlag);   
  
  public String getDebugInfo() {
      return debugInfo;
  }

  public void setDebugInfo(String debugInfo) {
      this.debugInfo = debugInfo;
  }
  public long getErrno() {
      return errno;
  }

  public void setErrno(long errno) {
      this.errno = errno;
  }

  /**
   * Returns -1 while no terminal is open.
   */
  public long getHkey() {
      return hkey;
  }
  
  
  
}
