package com.renlelio.wlan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpHost;

public final class MMClientSDK {

	private static final String MMCLIENT_SDK = "MMClientSDK";
	private static ClientSDK clientSDK = null;
	private static String strServerIP = null;
	private static String strServerPort = null;
	private static Context context = null;
	
	static {
		clientSDK = new ClientSDK();
	}
	
	
	/**
	 * 创建一个移动MM客户端代理对象<br>
	 * Context:应用的上下文<br>
	 * moServerIP:移动服务口中的IP地址<br>
	 * moServerPort:移动服务口中的端口号
	 * @param context is context
	 * @param moServerIP is IP address of mo server
	 * @param moServerPort is port of mo server
	 * @throws Exception is error
	 */
	public static void initialMMSDK(Context context, String moServerIP, String moServerPort) throws Exception{
		MMClientSDK.context = context;
		MMClientSDK.strServerIP = moServerIP;
		MMClientSDK.strServerPort = moServerPort;
		MMClientSDK.initialImsiAndImeiValue();
	}
	
 
	/**
	 * 获取MM代理客户端版本号
	 * @return version of SDK
	 */
	public static String getVersion() {
		return "1.1.0";
	}
	
	
	/**
	 * 生成SID
	 * @return String sid
	 * @throws Exception error
	 */
	public static String genSID() throws Exception {
		String strResult = clientSDK.genSIDNative();
		if(strResult == null){
			throw new Exception("gen sid fail");
		} 
		return strResult;
	}
	
	/**
	 * 检查证书及求签密钥是否存在
	 * @return boolean true has else false
	 * @throws Exception error
	 */
	public static boolean checkSecCert() throws Exception {
		int boolResult = -1;
		if(clientSDK.checkSecCertNative() == 0){
			boolResult = 1;
		} else {
			boolResult = 0;
		}
		return boolResult != 0 ;
	}
	
	/**
	 * 生成求签密钥
	 * @return boolean
	 * @throws Exception error
	 */
	public static boolean genPKIKey() throws Exception {
		int boolResult = -1;
		long beginTime = System.currentTimeMillis();
		int iResult = clientSDK.genPKIKeyNative();
		long endTime = System.currentTimeMillis();
		long useTime = endTime - beginTime;
		if(iResult == 0 ){
			boolResult = 1;
		} else {
			boolResult = 0;
		}
		return boolResult != 0;
	}
	
	/**
	 * 申请证书
	 * @param strSid is sid
	 * @param moServerIP is IP address of mo server
	 * @param moServerPort is port of mo server
	 * @param appuid is client appuid
	 * @param id_mode is id_mode
	 * @param getHttpProxy is proxy
	 * @throws Exception error
	 */
	public static int applySecCert (String strSid, String moServerIP ,String moServerPort, String appuid, String id_mode, HttpHost getHttpProxy) throws Exception {
		int iResult = -1;
		if(strSid == null){
			throw new Exception("sid is null!");
		}
		if(moServerIP == null){
			throw new Exception("moServerIP is null!");
		}
		if(moServerPort == null){
			throw new Exception("moServerPort is null!");
		}
		if(appuid == null){
			throw new Exception("appuid is null!");
		}
		if(id_mode == null){
			throw new Exception("id_mode is null!");
		}
		String strUrl = "http://" + moServerIP + ":" + moServerPort + "/mmwlan/applySecCertForAPP";
		String strPubKey = clientSDK.getPubKey();
		if(strPubKey == null){
			throw new Exception("get pubKey fail");
		}
		String strImsiMD5 = imsiOfMD5Value();
		HTTPConnectionTool httpConnetTool = new HTTPConnectionTool();
		String requestXML = httpConnetTool.ConbinCertApply(strSid, strPubKey, strImsiMD5, appuid, id_mode);
		InflaterTool inflaterTool = new InflaterTool();
		long beginTime = System.currentTimeMillis();
		byte[] byResponse = httpConnetTool.doPost(strUrl, requestXML.getBytes("utf-8"), getHttpProxy, null);
		long endTime = System.currentTimeMillis();
		long useTime = endTime - beginTime;
		ArrayList<CertApplyInfo> certDataList = inflaterTool.getServiceInit(new String(byResponse));
		String strCertResult = certDataList.get(0).getResult();
		if("0".equals(strCertResult)){
			String strSecCert = certDataList.get(0).getCert();
			String strDynPdworld = certDataList.get(0).getEncKey();
			iResult = clientSDK.saveSecCertNative(strSecCert, strDynPdworld);
		} else if("7".equals(strCertResult)){
			//系统繁忙，最多再重试两次
			String strResult = applyCertPrivate(httpConnetTool, inflaterTool, strUrl, requestXML, getHttpProxy);
			if("7".equals(strResult)){
				strResult = applyCertPrivate(httpConnetTool, inflaterTool, strUrl, requestXML, getHttpProxy);
				if("7".equals(strResult)){
					iResult = 7;
				} else {
					iResult = Integer.parseInt(strResult);
				}
			} else {
				iResult = Integer.parseInt(strResult);
			}
		} else {
			iResult = Integer.parseInt(strCertResult);
		}
		return iResult;
	}
	
	
	/**
	 * applyCertPrivate
	 * @param httpConnetTool is HTTPConnectionTool
	 * @param inflaterTool is InflaterTool
	 * @param strUrl is Url
	 * @param requestXML is string of xml 
	 * @param getHttpProxy is proxy HttpHost
	 * @return String
	 * @throws Exception error
	 */
	private static String applyCertPrivate(HTTPConnectionTool httpConnetTool, InflaterTool inflaterTool, String strUrl, String requestXML, HttpHost getHttpProxy) throws Exception {
		byte[] byResponse = httpConnetTool.doPost(strUrl, requestXML.getBytes("utf-8"), getHttpProxy, "7");
		ArrayList<CertApplyInfo> certDataList = inflaterTool.getServiceInit(new String(byResponse));
		String strCertResult = certDataList.get(0).getResult();
		if("0".equals(strCertResult)){
			String strSecCert = certDataList.get(0).getCert();
			String strDynPdworld = certDataList.get(0).getEncKey();
			int iResult = clientSDK.saveSecCertNative(strSecCert, strDynPdworld);
			strCertResult = String.valueOf(iResult);
		}
		return strCertResult;
	}
	
	/**
	 * 对SID进行签名
	 * @param strSid is sid
	 * @param appuid is client appuid
	 * @return String sid sign result
	 * @throws Exception error
	 */
	public static String SIDSign(String strSid, String appuid) throws Exception{
		String strResult = null;
		if(strSid == null){
			throw new Exception("strSid is null!");
		}
		
		if(appuid == null){
			throw new Exception("appuid is null!");
		}
		int iCertState = clientSDK.getCertStateNative();
		if(iCertState == 0){
			strResult = String.valueOf(iCertState);
		} else if(1 == iCertState){
			strResult = clientSDK.SIDSignNative(strSid, appuid, null);
			if(strResult == null){
				throw new Exception("sid sign fail");
			}
		} else if(2 == iCertState){
			strResult = clientSDK.SIDSignNative(strSid, appuid, null);
			if(strResult == null){
				throw new Exception("sid sign fail");
			}
		} else {
			strResult = String.valueOf(iCertState);
		}
		return strResult;
	}
	
	
	/**
	 * private<br>
	 * Initial transmit device imei and imsi
	 * @throws Exception error
	 */
	private static void initialImsiAndImeiValue() throws Exception{
		DeviceInfo deviceInfo = new DeviceInfo();
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE); 
		String strIMSI = mTelephonyMgr.getSubscriberId();
		if(strIMSI == null){
			throw new Exception("IMSI is null error");
		}
		deviceInfo.setStrImsi(strIMSI);
		String strIMEI = mTelephonyMgr.getDeviceId();
		if(strIMEI == null){
			throw new Exception("IMEI is null error.");
		}
		deviceInfo.setStrImei(strIMEI);
		//获取文件目录
		File certFile = context.getFilesDir();
		String strFilePath = certFile.getPath().toString();
		if(certFile == null){
			throw new Exception("certFile path is null error.");
		}
		deviceInfo.setFilePath(strFilePath);
		int iResult = clientSDK.transmitInfoNative(deviceInfo);
		if(iResult != 0){
			throw new Exception("Initial imei and imsi fail");
		}
	}
	
	
	/**
	 * Get MD5 value of imsi
	 * @return String of MD5 value
	 * @throws Exception error
	 */
	private static String imsiOfMD5Value() throws Exception{
		String strResult = null;
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE); 
		String strIMSI = mTelephonyMgr.getSubscriberId();
		if(strIMSI == null){
			throw new Exception("IMSI is null error");
		} 
		strResult = clientSDK.getMD5DigestNative(strIMSI);
		if(strResult == null){
			throw new Exception("digest md5 fail.");
		}
		return strResult;
	}
	
	
	/**
	 * MD5算法
	 * @param strPlaintText is MD5 plain text
	 * @return String of MD5 cipher text
	 * @throws Exception error
	 */
	public static String md5Algorithm(String strPlaintText) throws Exception{
		String strResult = null;
		
		if(strPlaintText == null){
			throw new Exception("strPlaintText is null!");
		}
		strResult = clientSDK.getMD5DigestNative(strPlaintText);
		if(strResult == null){
			throw new Exception("digest md5 fail.");
		}
		return strResult;
	}
	
	
	/**
	 * Get dynamic passworld and return passworld
	 * @param appid is app id
	 * @return String of dynamic passworld
	 * @throws Exception error
	 */
	private static String getDynPassworld(String appid) throws Exception{
		String strUrl = "http://" + strServerIP + ":" + strServerPort + "/mmwlan/reqDynamicKey";
		long beginTime = System.currentTimeMillis();
		String strTempPubKey = clientSDK.genTempPKIKeyNative();
		long endTime = System.currentTimeMillis();
		long useTime = endTime - beginTime;
		if(strTempPubKey == null){
			throw new Exception("gen temp pkikey fail");
		}
		String strImsiMD5 = imsiOfMD5Value();
		HTTPConnectionTool httpConTool = new HTTPConnectionTool();
		String strRequestXML = httpConTool.conbinDynPassword(strImsiMD5, appid, strTempPubKey);
		HttpHost getProxyHttpHost = getProxy();
		long beginTime1 = System.currentTimeMillis();
		byte[] byResponse = null;
		if(getProxyHttpHost == null){
			byResponse = httpConTool.doPost(strUrl, strRequestXML.getBytes("utf-8"), null, null);
		} else {
			byResponse = httpConTool.doPost(strUrl, strRequestXML.getBytes("utf-8"), getProxyHttpHost, null);
		}
		
		long endTime1 = System.currentTimeMillis();
		long useTime1 = endTime1 - beginTime1;
		InflaterTool inflaterTool = new InflaterTool();
		ArrayList<PassWorldInfo> tempPassWorldList = inflaterTool.getTempPassworldServiceInit(new String(byResponse));
		String strEnResult = tempPassWorldList.get(0).getResult();
		String strResult = null;
		if("0".equals(strEnResult)){
			strResult = tempPassWorldList.get(0).getEncDynKey();
		} else {
			strResult = tempPassWorldList.get(0).getErrormsg();
		}
		return strResult;
	}
	
	
	/**
	 * private<br>
	 * 获取Proxy的HttpHost
	 * @return HttpHost
	 * @throws Exception error
	 */
	private static HttpHost getProxy() throws Exception{
		HttpHost httpHost = null;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        Log.d(MMCLIENT_SDK, "ExtraInfo: " + info.getExtraInfo());
        Log.d(MMCLIENT_SDK, "TypeName: " + info.getTypeName());
        Log.d(MMCLIENT_SDK, "SubtypeName: " + info.getSubtypeName());
        String strAPN_Type_Name = info.getExtraInfo();
        if (strAPN_Type_Name != null) {
        	if(strAPN_Type_Name.startsWith("cmwap")){
				httpHost = new HttpHost("10.0.0.172", 80, HttpHost.DEFAULT_SCHEME_NAME);
			} else if(strAPN_Type_Name.startsWith("cmmm")){
				httpHost = new HttpHost("192.168.11.5", 80, HttpHost.DEFAULT_SCHEME_NAME);
			}
        }
		return httpHost;
	}

}
