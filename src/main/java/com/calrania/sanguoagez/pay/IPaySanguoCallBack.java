/*
 * Receives the order number and the whole JSON answer after the server creates an order.
 */
package com.calrania.sanguoagez.pay;

import org.json.JSONObject;

/**
 * 游戏服务器建好订单后的回调。
 */
public interface IPaySanguoCallBack {
	void getOrderNo(int paytype, String orderNo, JSONObject jsonObject);
}
