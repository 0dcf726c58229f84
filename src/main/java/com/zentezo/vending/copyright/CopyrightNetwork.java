package com.zentezo.vending.copyright;

import android.content.Context;

import mm.vending.OnLicenseListener;

import com.zentezo.vending.util.NetworkConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public final class CopyrightNetwork implements CopyrightProvider {
	/**
	 * Set only on failure paths; a successful query leaves whatever value it held before.
	 */
	private OnLicenseListener.StatusCode status;
	private Context context;

	public CopyrightNetwork(final Context appContext) {
		context = appContext;
	}

	@Override
	public final String queryCopyright(final String appid, final String key) {
		String content = null;
		HttpClient httpClient = NetworkConfig.createHttpClient(context);
		if (httpClient == null) {
			status = OnLicenseListener.StatusCode.AUTH_NETWORK_FAIL;
		} else {
			HttpPost httpPost = new HttpPost(NetworkConfig.getAbiUrl(context));
			CopyrightRequest request = new CopyrightRequest(appid, key);
			String copyStr;
			try {
				// toString throws RuntimeException when hashing or XML writing fails, and that
				// becomes AUTH_SDK_ERROR with a null result.
				copyStr = request.toString();
			} catch (Exception e) {
				NetworkConfig.logError("NetworkThread", "failed to make copyright request", e);
				status = OnLicenseListener.StatusCode.AUTH_SDK_ERROR;
				return content;
			}
			try {
				StringEntity strEntity = new StringEntity(copyStr);
				NetworkConfig.log(0, "NetworkThread", request.toString());
				httpPost.setEntity(strEntity);
				long l1 = System.currentTimeMillis();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				NetworkConfig.log(0, "NetworkThread", "Copyright Req/Resp Time: " + (System.currentTimeMillis() - l1));
				int sCode = httpResponse.getStatusLine().getStatusCode();
				if (sCode == 200) {
					content = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
					NetworkConfig.log(0, "NetworkThread", content);
				} else {
					NetworkConfig.log(2, "NetworkThread", "http response status code is " + sCode);
					status = OnLicenseListener.StatusCode.COPYRIGHT_NETWORK_FAIL;
				}
			} catch (Exception e) {
				NetworkConfig.logError("NetworkThread", "network failed", e);
				status = OnLicenseListener.StatusCode.COPYRIGHT_NETWORK_FAIL;
			}
		}
		return content;
	}

	@Override
	public final OnLicenseListener.StatusCode getStatus() {
		return status;
	}
}
