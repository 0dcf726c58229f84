/*
 * Posts a recharge order's fields as a form to the game server and reads back the order number.
 * The callback runs only when the post returns 200 and the JSON holds result.orderNo. Otherwise
 * nothing is reported beyond a printed stack trace.
 */
package com.calrania.sanguoagez.pay;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import com.calrania.sanguoagez.HttpUtils;

/**
 * 在游戏服务器上创建充值订单。应答是 JSON：{"result":{"orderNo":..,"amount":..,"desc":..}}。
 */
public class PayChannelManage {

	public void sendCreateOrderNo(String url, String channel, String playerid,
			int paytype, int amount, String cardno, String cardpass,
			int cardtype, int cardmianzhi, String des,
			IPaySanguoCallBack callback) {
		// A fresh instance has its own per-thread list, so no fields from an earlier request are
		// sent.
		HttpUtils http = new HttpUtils();
		http.setHttpParam("channel", channel);
		http.setHttpParam("playerid", playerid);
		http.setHttpParam("paytype", String.valueOf(paytype));
		http.setHttpParam("amount", String.valueOf(amount));
		http.setHttpParam("cardno", cardno);
		http.setHttpParam("cardpass", cardpass);
		http.setHttpParam("cardtype", String.valueOf(cardtype));
		http.setHttpParam("cardmianzhi", String.valueOf(cardmianzhi));
		http.setHttpParam("des", des);
		HttpResponse response = http.send(url);
		if (response == null) {
			return;
		}
		try {
			InputStream in = response.getEntity().getContent();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads the whole body first, because JSONObject needs the full text.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			String orderNo = json.getJSONObject("result").getString("orderNo");
			// The request is synchronous, so the callback runs on the caller's thread before this
			// method returns.
			callback.getOrderNo(paytype, orderNo, json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
