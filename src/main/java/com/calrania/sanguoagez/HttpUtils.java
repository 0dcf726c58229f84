/*
 * Collects form fields and posts them as a UTF-8 URL-encoded body. Callers add fields with
 * setHttpParam and then call send; send does not clear the list, so fields build up across sends
 * on the same thread until cleanHttpParam runs. The list is kept per thread, so fields one thread
 * adds never reach another thread's send.
 */
package com.calrania.sanguoagez;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 以表单 POST 发送参数。Sanguo 的版本检查线程和统计线程共用一个实例，所以参数按线程分开保存。
 */
public class HttpUtils {
	/**
	 * Each thread gets its own empty list on its first get. A key added twice is sent as two
	 * fields.
	 */
	private final ThreadLocal<List<NameValuePair>> params = new ThreadLocal<List<NameValuePair>>() {
		@Override
		protected List<NameValuePair> initialValue() {
			return new ArrayList<NameValuePair>();
		}
	};

	public void cleanHttpParam() {
		params.get().clear();
	}

	public void setHttpParam(String key, String value) {
		params.get().add(new BasicNameValuePair(key, value));
	}

	/**
	 * @return 服务器的应答；请求失败或状态不是 200 时为 null
	 */
	public HttpResponse send(String url) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params.get(), "UTF-8"));
			// A new client is made for each call. Any status other than 200, such as 404, gives
			// null, the same as an exception does.
			HttpResponse response = new DefaultHttpClient().execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				return response;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
