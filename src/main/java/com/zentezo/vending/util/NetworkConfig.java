/*
 * Static settings and helpers for the platform communication layer, held in static fields shared
 * by the whole process. They cover level-based logging, a certificate-validity flag cached in
 * memory and persisted under the "iap" preferences, fixed server, port and product values, proxy
 * choice from the active network's APN, and construction of an Apache HttpClient. createHttpClient
 * ties these together: it checks for a network, applies the proxy from getProxyHost, and registers
 * a keystore-backed HTTPS scheme when the URL from getAbiUrl starts with https.
 */
package com.zentezo.vending.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * 平台通信层参数配置
 */
public final class NetworkConfig {
	
	
	/**
	 * Starts true and changes only through setDebugMode.
	 */
	private static boolean debugMode = true;
	/**
	 * In-memory copy of the persisted flag, written by saveCertValid and filled once by
	 * loadCertValid.
	 */
	private static boolean certValid = true;
	/**
	 * Stays false until the first loadCertValid, which is the only place it is set. saveCertValid
	 * commits before returning, so a first load made after a save still reads the saved value.
	 */
	private static boolean certChecked = false;
    /**
     * 记录日志
     */
    public static void log(int level, String tag, String msg) {
    	/*
    	level <= 0 不记录日志
    	level = 1 输出warn日志
    	level = 2 输出error日志
    	其他 输出info日志
    	*/
    	
    	if(level<=0) return;
    	
        // Level 1 maps to warn, 2 to error, and any other positive level, such as 3 or 100, to
        // info.
        switch (level){
		    case 0:
		        Log.d(tag, msg);
		        break;            
		    case 1: Log.w(tag, msg); break;
		    case 2: Log.e(tag, msg); break;

		    default:
		        Log.i(tag, msg);
        }
    }
    
    /**
     * The static field is set before the write, so this process sees the new value at once.
     * commit() writes the CertValid key synchronously.
     */
    public static void saveCertValid(Context mContext, boolean bValid) {
    	certValid = bValid;

    	SharedPreferences config = mContext.getSharedPreferences("iap", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = config.edit();
    	editor.putBoolean("CertValid",certValid);    	
    	editor.commit();	
    }
    
    /**
     * 记录错误
     */
    public static void logError(String tag, String msg, Exception error) {
        Log.e(tag, msg, error);
    }

    /**
     * 设置调试模式
     */
    public static void setDebugMode(boolean mode) {
    	debugMode = mode;
    }
    
    /**
     * 判断是否开启了调试模式
     */
    public static boolean getDebugMode() {
        return debugMode;
    }
    

	/**
	 * When the key was never saved, the first call caches and returns true. Later calls return the
	 * cached field without reading preferences.
	 */
	public static boolean loadCertValid(Context mContext) {
		if(!certChecked){
	    	SharedPreferences config = mContext.getSharedPreferences("iap", Context.MODE_PRIVATE);
	    	certValid  = config.getBoolean("CertValid", true);
	    	certChecked = true;
		}
    	return certValid;
	}
    
    /**
     * 获取服务器地址
     */
    public static String getServerHost() {
        return "api.store.example";
    }

    /**
     * 获取服务器端口
     */
    public static String getServerPort() {
        return "8089";
    }

    /**
     * 根据接入点获取代理服务器地址，无需代理时返回null
     */
    public static String getProxyHost(Context mContext) {
        // Returns null both when there is no active network and when the APN matches neither
        // prefix. Only the error log tells the two apart.
        ConnectivityManager cm=(ConnectivityManager)(mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo infoOfMobile = cm.getActiveNetworkInfo();
        if(infoOfMobile==null) {
            log(2, "Config", "network not exists, pls check network");
            return null;
        }
        String apnName = infoOfMobile.getExtraInfo();
        // Prefix match on the APN name from getExtraInfo is case-sensitive.
        if (apnName != null && apnName.startsWith("cmwap")) {
            return "10.0.0.172";
        }
        if (apnName != null && apnName.startsWith("cmmm")) {
            return "192.168.11.5";
        }
        return null;
    }
    

    /**
     * 获取fallback服务器地址
     */
    public static String getFallbackHost() {
        return "api.store.example";
    }


    /**
     * 获取fallback服务器端口
     */
    public static String getFallbackPort() {
        return "8089";
    }
    
    /**
     * 获取abi服务地址
     */
    public static String getAbiUrl(Context mContext) {
        // Returns null without an active network, and otherwise the same fixed http URL whatever
        // the APN is.
        String version_str=null;
        ConnectivityManager cm=(ConnectivityManager)(mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo infoOfMobile = cm.getActiveNetworkInfo();
		 if(infoOfMobile==null) {
			 Log.e("Config", "network not exists, pls check network");
			 return version_str;
		 }
		 infoOfMobile.getExtraInfo();
		 version_str = "http://api.store.example:8089/abi";
		 return version_str;
    }
    
	/**
	 * 获取产品ID号
	 */
	public static String getProductId()
	{
		return "10658424";
	}
    
    
    /**
     * Returns the same constant Base64 text on every call.
     */
    public static String getCertificate() {
    		String certbase64=
    			"MIICZzCCAdKgAwIBAgIDNJv2MAsGCSqGSIb3DQEBBTAzMQswCQYDVQQGEwJD"+
    			"TjEkMCIGA1UEAwwbQ01DQSBhcHBsaWNhdGlvbiBzaWduaW5nIENBMB4XDTEx"+
    			"MDMyNDAyMjExOFoXDTMxMDMyNDAyMjExOFowXjELMAkGA1UEBhMCQ04xMzAx"+
    			"BgNVBAMMKuS4reWbveenu+WKqOe7iOerr+W6lOeUqOeJiOadg+S/neaKpOWj"+
    			"sOaYjjEaMBgGA1UEBRMRMjAxMTAzMjQxMDI0MjIyMjUwgZ0wCwYJKoZIhvcN"+
    			"AQEBA4GNADCBiQKBgQDb7UlB5k4kdWACNBmHM+Dw9NSD0Q4o7CR3gTaciZQl"+
    			"XeoCCwuYSAWuhoI5ujQsM47eH12OlIn2IwKYObwa6iVY6CLVnEhPkqQfLXPN"+
    			"CoOI+fFdKqLO1YD0+RRj+4oUXi7vAVBEASeyhZesT8P6m2nPpiExlZjDqJYz"+
    			"X/MKYcIkvwIDAQABo2QwYjATBgNVHSUEDDAKBggrBgEFBQcDAzAfBgNVHSME"+
    			"GDAWgBSXIbIlzOk/0qZTaEGW5ldxZ9uyjTALBgNVHQ8EBAMCB4AwHQYDVR0O"+
    			"BBYEFDTw9zOSP/ZHrahKl9qApKmRNJZiMAsGCSqGSIb3DQEBBQOBgQB6KJgd"+
    			"TQoNXy4xErgbtiRXz7L+J05HM3K6ZFBUE4/cOFcEXiEuu2YekT+pAZcPm2A6"+
    			"iRdYSKo7LCMIDEZUXdMKzTzkxmk39wy05QAyS6QjW8AWp9A9ufvd741IOnjn"+
    			"RGfN4hzuxPjRHEG86T/+nkmYkVgl7gfLJ7mBpyRNKkzIDg==";
    					   
		return certbase64;			   

    }
    
    
	/**
	 * 创建HTTP客户端
	 * @return HTTP客户端
	 */
	public static HttpClient createHttpClient(Context context) {
		DefaultHttpClient httpClient=null;
		ConnectivityManager cm=(ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo infoOfMobile = cm.getActiveNetworkInfo();
		// Callers get null when no network is active and must check for it.
		if(infoOfMobile==null) {
			Log.e("Config", "network not exists, pls check network");
			return httpClient;
		}
		HttpParams params = new BasicHttpParams();
		//设置连接超时
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		String proxyHost = getProxyHost(context);
		if (proxyHost != null) {
			// The proxy port is always 80 with the http scheme, whichever proxy host was picked.
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, 80, HttpHost.DEFAULT_SCHEME_NAME));
		}
		//创建HTTP客户端
		httpClient = new DefaultHttpClient(params);

		String httpUrl=getAbiUrl(context);		
        
		// With an http URL nothing is registered here and the client keeps its default schemes.
		if(httpUrl.startsWith("https")){
			KeyStore keyStore;
			try {
				log(0, "Config","keystore.type="+KeyStore.getDefaultType());
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				PackageManager manager = context.getPackageManager();
		        
		        //获取应用程序信息,0代表没有任何标记  
		        String dataDir=null;
		        try {
		        	// If the lookup fails, dataDir stays null and the path becomes
		        	// "null/files/keystore.bks". The FileInputStream then throws, and the outer
		        	// catch logs it.
		        	dataDir = manager.getApplicationInfo(context.getPackageName(), 0).dataDir;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				File storeFile=new File(dataDir+"/files/keystore.bks");
				InputStream instream=new FileInputStream(storeFile);
				keyStore.load(instream,"<keystore_password>".toCharArray());
				instream.close();
				
			
				SSLSocketFactory sf = new SSLSocketFactory(keyStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				//构造阿帕奇 schme
				Scheme sch = new Scheme("https", sf, new URI(httpUrl).getPort());
				httpClient.getConnectionManager().getSchemeRegistry().register(sch);
			} catch (Exception e) {
				// Any failure in the HTTPS setup is only logged, and the client is still returned
				// without the custom scheme.
				Log.e("Config", "", e);
			}
		}
		return httpClient;
	}
    
}
