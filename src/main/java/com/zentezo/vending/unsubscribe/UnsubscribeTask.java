/*
 * Carries out one unsubscribe request as a Runnable and reports the outcome through the listener
 * instead of a return value. It first requires the subscriber identity check to pass. It then
 * POSTs the request's XML to the endpoint from NetworkConfig, parses the reply, and turns its
 * result code into a listener status. On success it also saves a license for the request's app id
 * and key.
 */
package com.zentezo.vending.unsubscribe;

import android.content.Context;

import com.zentezo.vending.auth.LicenseStore;
import com.zentezo.vending.billing.BillResponse;
import com.zentezo.vending.billing.ResponseParser;
import com.zentezo.vending.util.NetworkConfig;
import com.renlelio.wlan.MMClientSDK;

import mm.vending.OnUnsubscribeListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public final class UnsubscribeTask implements Runnable {
	private Context context;
	private UnsubscribeRequest request;
	private OnUnsubscribeListener listener;

	/**
	 * 创建一个取消订购任务。
	 * 
	 * @param context 程序的context对象。
	 * @param request 取消订购请求。
	 * @param listener 取消订购监听器。
	 */
	public UnsubscribeTask(final Context context, final UnsubscribeRequest request, final OnUnsubscribeListener listener) {
		this.context = context;
		this.request = request;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// 先进行身份验证，验证通过提交请求，反之则提示没有验证
		try {
			// A check that returns false or throws ends the task with SUBSCRIBER_NOT_IDENTIFIED
			// before any network work starts.
			if(!MMClientSDK.checkSecCert()) {
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.SUBSCRIBER_NOT_IDENTIFIED);
				return;
			}
		}catch (Exception ev) {
			ev.printStackTrace();
			listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.SUBSCRIBER_NOT_IDENTIFIED);
			return;
		}
		
		HttpClient objHttpClient = NetworkConfig.createHttpClient(context);
		if (objHttpClient == null) {
			NetworkConfig.log(2, "UnsubscribeThread", "network failed");
			listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.NETWORK_FAIL);
		} else {
			String postUrl = NetworkConfig.getAbiUrl(context);
			HttpPost objHttpPost = new HttpPost(postUrl);
			String xmlStr;
			try {
				// Building the request may throw; that is reported as SDK_ERROR and nothing is
				// sent.
				xmlStr = this.request.toString();
			} catch (Exception e) {
				NetworkConfig.logError("UnsubscribeThread", "failed to make unsub request", e);
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.SDK_ERROR);
				return;
			}

			try {
				StringEntity strEntity = new StringEntity(xmlStr);
				NetworkConfig.log(0, "UnsubscribeThread", this.request.toString());
				objHttpPost.setEntity(strEntity);
				long l1 = System.currentTimeMillis();
				HttpResponse objHttpResponse = objHttpClient.execute(objHttpPost);
				NetworkConfig.log(0, "UnsubscribeThread", "Unsub Req/Resp Time: " + (System.currentTimeMillis() - l1));
				int sCode = objHttpResponse.getStatusLine().getStatusCode();
				// Any status other than 200, like any exception while sending or reading the body,
				// is reported as NETWORK_FAIL.
				if (sCode != 200) {
					NetworkConfig.log(2, "UnsubscribeThread", "http response status code is " + sCode);
					listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.NETWORK_FAIL);
					return;
				}
				// xmlStr is reused here: from now on it holds the response body, not the request.
				xmlStr = EntityUtils.toString(objHttpResponse.getEntity(), "utf-8");
			} catch (Exception ex) {
				NetworkConfig.logError("UnsubscribeThread", "network failed", ex);
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.NETWORK_FAIL);
				return;
			}

			BillResponse response;
			try {
				// A parse exception is reported as PARSE_FAIL, so the result code is only read
				// from a parsed response.
				response = ResponseParser.parseResponse(xmlStr.getBytes());
			} catch (Exception e) {
				NetworkConfig.logError("UnsubscribeThread", "parse failed", e);
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.PARSE_FAIL);
				return;
			}
			NetworkConfig.log(0, "UnsubscribeThread", "unsubscribe code: " + response.getResultCode());
			// Result codes are compared as strings with the literal first, so a null code matches
			// no branch and ends as UNSUB_INTERNAL_ERROR.
			if ("0".equals(response.getResultCode())) {
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.SUCCEED);
				// The listener is told SUCCEED before the license is saved, so listener code runs
				// before the save takes place.
				new LicenseStore(context).saveLicense(request.getAppId(), request.getKey());
			} else if ("5".equals(response.getResultCode())) {
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.UNSUB_FORBIDDEN);
			} else if ("2".equals(response.getResultCode())) {
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.UNSUB_NO_ORDER);
			} else if ("101".equals(response.getResultCode())) {
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.SELFTEST_UNSUPPORT);
			} else {
				listener.onUnsubscribeFinish(OnUnsubscribeListener.StatusCode.UNSUB_INTERNAL_ERROR);
			}
		}
	}
}
