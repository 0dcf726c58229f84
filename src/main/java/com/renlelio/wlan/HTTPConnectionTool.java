/*
 * Builds the XML bodies for a dynamic-key request and for a certificate application, and posts a
 * byte body over HTTP to return the whole response as bytes. Both builder methods reset and then
 * fill the shared strBuilder field, so one instance should not build two requests at the same time
 * on different threads. Callers build the XML string, encode it to bytes, and pass those bytes to
 * doPost, optionally with an HTTP proxy host.
 */
package com.renlelio.wlan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

import org.apache.http.HttpHost;

public class HTTPConnectionTool {
	/**
	 * Replaced at the start of each builder call, so it only ever holds the most recent request
	 * text.
	 */
	private StringBuilder strBuilder;
	private static final String SERVLET_POST = "POST";
	private static final String XMLLABLE_END = "</request>";
	private static final String XMLTitle = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String XMLLABLE_START = "<request>";
	private static final String SIDDATA_START = "<sid>";
	private static final String SIDDATA_END = "</sid>";
	private static final String PUBKEYDATA_START = "<pubkey>";
	private static final String PUBKEYDATA_END = "</pubkey>";
	private static final String IMSIDATA_START = "<imsi>";
	private static final String IMSIDATA_END = "</imsi>";
	private static final String APPIDDATA_START = "<appid>";
	private static final String APPIDDATA_END = "</appid>";
	private static final String TEMPPUBKEYDATA_START = "<tempPubkey>";
	private static final String TEMPPUBKEYDATA_END = "</tempPubkey>";
	private static final String XMLTEMPPUBKEY_START = "<dynKeyReq>";
	private static final String XMLTEMPPUBKEY_END = "</dynKeyReq>";
	private static final String APPUIDDATA_START = "<appuid>";
	private static final String APPUIDDATA_END = "</appuid>";
	private static final String HTTPCONNTOOL = "HTTPConnectionTool";
	
	public HTTPConnectionTool(){
	}
	
	/**
	 * Arguments are inserted verbatim with no escaping, and a null argument appends the text
	 * "null". The result is the XML declaration followed by dynKeyReq, which wraps imsi, appid and
	 * tempPubkey in that order.
	 */
	public String conbinDynPassword(String strImsi, String strAppid, String tempPubKey) {
		strBuilder = null;
		strBuilder = new StringBuilder();
		strBuilder.append(XMLTitle);
		strBuilder.append(XMLTEMPPUBKEY_START);
		strBuilder.append(IMSIDATA_START).append(strImsi).append(IMSIDATA_END);
		strBuilder.append(APPIDDATA_START).append(strAppid).append(APPIDDATA_END);
		strBuilder.append(TEMPPUBKEYDATA_START).append(tempPubKey).append(TEMPPUBKEYDATA_END);
		strBuilder.append(XMLTEMPPUBKEY_END);
		return strBuilder.toString();
	}
	
	/**
	 * The declaration is followed by a request element that wraps sid, appuid, pubkey and imsi in
	 * that order, with values inserted verbatim.
	 */
	public String ConbinCertApply(String strSid, String strPubKey, String strImsi, String strAppUid, String strIdMode) {
		strBuilder = null;
		strBuilder = new StringBuilder();
		strBuilder.append(XMLTitle);
		strBuilder.append(XMLLABLE_START);
		strBuilder.append(SIDDATA_START).append(strSid).append(SIDDATA_END);
		strBuilder.append(APPUIDDATA_START).append(strAppUid).append(APPUIDDATA_END);
		
		strBuilder.append(PUBKEYDATA_START).append(strPubKey).append(PUBKEYDATA_END);
		strBuilder.append(IMSIDATA_START).append(strImsi).append(IMSIDATA_END);
		strBuilder.append(XMLLABLE_END);
		return strBuilder.toString();
	}
	
	/**
	 * Exceptions from opening, writing or reading reach the caller, and
	 * HttpURLConnection.getInputStream throws IOException when the status is 400 or higher.
	 */
	public byte[] doPost(String urlStr, byte[] byteRequest, HttpHost gHttpProxy, String strFlag) throws Exception {
		// The Content-length header is the byte count of the already encoded body: a 120-byte
		// array sends "120", whatever the character count of the source text.
		int messageBodyLen = byteRequest.length;    
		URL url = new URL(urlStr);
		HttpURLConnection conn=null;		
		// Only the proxy's host name and port are used, and the connection always goes through it
		// as an HTTP proxy.
		if(gHttpProxy !=null){
			SocketAddress proxyaddr = new InetSocketAddress(gHttpProxy.getHostName(), gHttpProxy.getPort());
			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyaddr);
			conn= (HttpURLConnection) url.openConnection(proxy);
		}else{
			conn= (HttpURLConnection) url.openConnection();
		}
		//重试请求前等待3秒
		if("7".equals(strFlag)){
			// Object.wait needs the caller to hold the object's monitor, or it throws
			// IllegalMonitorStateException. The call can also return before 3000 ms if woken.
			synchronized(conn){
				conn.wait(3000);
			}
		}

        // These setters must run before getOutputStream connects; afterwards HttpURLConnection
        // rejects them with IllegalStateException.
        conn.setRequestMethod(SERVLET_POST);
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type","text/xml");
        conn.setRequestProperty("Content-length", String.valueOf(messageBodyLen));  
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        
        // The body is written and the stream closed before the response is read, so the full
        // request is sent first.
        OutputStream os = conn.getOutputStream();
        os.write(byteRequest);
        os.flush();
        
        os.close();
        
        int bufferSize = 6000;
        int downloadSize = 0;
        DataInputStream input = new DataInputStream(conn.getInputStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // read may fill less than the 6000-byte buffer, so only j bytes are copied each time. The
        // loop ends when read returns -1 at end of stream.
        while(true){
        	byte[] b = new byte[bufferSize];
        	int j = input.read(b);
        	if(j <= -1){break;}
        	downloadSize += j;
        	out.write(b, 0, j);
        	out.flush();
        }
        input.close();
        // Runs after the response is fully read, which fits the Connection: close header sent with
        // the request.
        conn.disconnect();
        byte[] byCert = out.toByteArray();
        return byCert;
	}
	

}
