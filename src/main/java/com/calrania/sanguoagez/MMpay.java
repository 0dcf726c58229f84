/*
 * Drives an in-app purchase through the mm.vending SDK's Purchase object and shows each stage as
 * progress text on Sanguo.instance. purchaseItems calls checkAndOrder with licListener and
 * billListener, and the SDK reports licence and billing results to them. Both listeners turn a
 * status code into text through msgMap, which initMsgs fills once in the constructor, and then
 * post to handler. The apply-stage callbacks also post to handler, whose handleMessage sets the
 * apply progress text. A successful billing result also triggers a send through
 * Sanguo.instance.http.
 */
package com.calrania.sanguoagez;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import mm.vending.OnBillingListener;
import mm.vending.OnLicenseListener;
import mm.vending.OnUnsubscribeListener;
import mm.vending.Purchase;

public class MMpay {

    // 计费代码
    private static final String ITEMS_PAYCODE = "5555502";
    /**
     * These are the what codes for handler messages. handleMessage gives BEFORE_APPLY and
     * AFTER_APPLY their own progress text and does nothing for any other code.
     */
    private static final int MSG_EVENT_CHECK_FINISHED = 1;
    private static final int MSG_EVENT_BEFORE_APPLY = 2;
    private static final int MSG_EVENT_AFTER_APPLY = 3;
    private String APPID;
    private String APPKEY;
    /**
     * Keyed by Object so status enums from the licence, billing and unsubscribe listeners can
     * share one map. Constants of different enum types are distinct keys even when their names
     * match, so the three SUCCEED entries do not overwrite one another.
     */
    private HashMap<Object, String> msgMap = new HashMap<Object, String>();
    /**
     * Handler() with no Looper argument binds to the Looper of the thread that constructs MMpay
     * and throws if that thread has none, so MMpay must be built on a thread with a Looper.
     * Messages posted here from the SDK callbacks are handled on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Code 2 comes from onBeforeApply and code 3 from onAfterApply; each one only replaces
            // the current progress text.
            case MSG_EVENT_BEFORE_APPLY:
                Sanguo.instance.startProgress("正在申请身份凭证，请稍候...");
                break;
            case MSG_EVENT_AFTER_APPLY:
                Sanguo.instance.startProgress("申请身份凭证完成，鉴权中，请稍候...");
                break;
            }
        }
    };

    /**
     * The field initializers for msgMap, handler and both listeners run before this body, wherever
     * they sit in the class, so they all exist by the time purchaseItems passes the listeners on.
     * APPID and APPKEY must be set before Purchase is built from them. Sanguo.instance must
     * already be set, because Purchase receives it.
     */
    public MMpay() {
        APPID = "1234567890";
        APPKEY = "ABCDEFGH";
        purchase = new Purchase(Sanguo.instance, APPID, APPKEY, false);
        initMsgs();
    }

    /**
     * Purchase类实例是SDK的对外的实例，所有的重要操作都要经由Purchase发出
     */
    private Purchase purchase;

    /**
     * Always orders a count of 1 for the fixed ITEMS_PAYCODE. The SDK reports the licence result
     * to licListener and the billing result to billListener, and each of them turns the result
     * into progress text.
     */
    public void purchaseItems(String orderid, String sign) {
        Sanguo.instance.startProgress("授权检查进行中...");
        int count = 1;
        purchase.checkAndOrder(ITEMS_PAYCODE, count, licListener, billListener);
    }

    /**
     * licListener为SDK的鉴权回调函数
     */
    OnLicenseListener licListener = new OnLicenseListener() {
        // Receives the licence status. SUCCEED shows a fixed text; any other code shows its msgMap
        // text, so for example AUTH_NETWORK_FAIL gives the network-error text. The isFinishing
        // check skips all UI work and the handler post once Sanguo.instance is finishing.
        @Override
        public void onLicenseFinish(OnLicenseListener.StatusCode status) {
            if (!Sanguo.instance.isFinishing()) {
                if (status.equals(OnLicenseListener.StatusCode.SUCCEED)) {
                    Sanguo.instance.startProgress("授权验证通过(业务已订购)");
                } else {
                    Sanguo.instance.startProgress(msgMap.get(status));
                }
                // This post comes after the text is set. handleMessage has no case for this code,
                // so the text just set stays visible.
                handler.obtainMessage(MSG_EVENT_CHECK_FINISHED).sendToTarget();
            }
        }

        // Posting the code rather than setting the text here means the apply-started text is set
        // on the handler's thread. onAfterApply does the same with code 3.
        @Override
        public void onBeforeApply() {
            handler.obtainMessage(MSG_EVENT_BEFORE_APPLY).sendToTarget();
        }

        @Override
        public void onAfterApply() {
            handler.obtainMessage(MSG_EVENT_AFTER_APPLY).sendToTarget();
        }
    };

    /**
     * billListener为SDK的计费回调函数
     */
    OnBillingListener billListener = new OnBillingListener() {
        // Receives the billing status behind the same isFinishing guard as the licence callback. A
        // failure such as BILL_CANCEL_FAIL shows its msgMap text, which here is the
        // order-cancelled message.
        @Override
        public void onBillingFinish(OnBillingListener.StatusCode status) {
            if (!Sanguo.instance.isFinishing()) {
                if (status.equals(OnBillingListener.StatusCode.SUCCEED)) {
                    Sanguo.instance.startProgress("订购成功 ");
                    Sanguo.instance.http.send("");
                } else {
                    Sanguo.instance.startProgress(msgMap.get(status));
                }
                handler.obtainMessage(MSG_EVENT_CHECK_FINISHED).sendToTarget();
            }
        }
    };

    /**
     * 将SDK预定义的返回码转为中文释义
     */
    private void initMsgs() {
        ///////////////////////////////授权结果///////////////////////////////////////////////////
        // 授权验证通过(该业务已订购)
        msgMap.put(OnLicenseListener.StatusCode.SUCCEED, new String("授权验证通过(该业务已订购)"));
        /** 鉴权失败：版权声明校验失败 */
        msgMap.put(OnLicenseListener.StatusCode.COPYRIGHT_VALIDATE_FAIL,
                new String("鉴权失败：版权声明校验失败"));
        /** 鉴权失败：版权声明解析失败 */
        msgMap.put(OnLicenseListener.StatusCode.COPYRIGHT_PARSE_FAIL,
                new String("鉴权失败：版权声明解析失败"));
        /** 鉴权失败：版权检查网络异常 */
        msgMap.put(OnLicenseListener.StatusCode.COPYRIGHT_NETWORK_FAIL,
                new String("鉴权失败：版权检查网络异常"));
        /** 鉴权失败：无法获得版权声明 */
        msgMap.put(OnLicenseListener.StatusCode.COPYRIGHT_NOT_FOUND,
                new String("鉴权失败：无法获得版权声明"));
        /** 您使用的程序不是移动应用商城下载的正式版本，请登录移动应用商城http://mm.10086.cn/，或使用MM客户端下载 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_NOT_DOWNLOAD,
                new String("您使用的程序不是移动应用商城下载的正式版本，"
                        + "请登录移动应用商城http://mm.10086.cn/，或使用MM客户端下载"));
        /** 鉴权失败：授权信息校验失败 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_VALIDATE_FAIL,
                new String("鉴权失败：授权信息校验失败"));
        /** 鉴权失败：授权信息解析失败 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_PARSE_FAIL,
                new String("鉴权失败：授权信息解析失败"));
        /** 鉴权失败：授权检查网络错误 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_NETWORK_FAIL,
                new String("鉴权失败：授权检查网络错误"));
        /** 尚未该订购业务 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_NOT_FOUND,
                new String("尚未该订购业务"));
        /** 鉴权失败：该业务已禁止订购 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_FORBIDDEN,
                new String("鉴权失败：该业务已禁止订购"));
        /** 鉴权失败：订购关系已暂停 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_FROZEN,
                new String("鉴权失败：订购关系已暂停"));
        /** 鉴权失败：计费点不存在 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_PAYCODE_ERROR,
                new String("鉴权失败：计费点不存在"));
        /** 鉴权失败：该能力未被授权 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_NO_AUTHORIZATION,
                new String("鉴权失败：该能力未被授权"));
        /** 鉴权失败：系统忙，请稍候再试 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_CSSP_BUSY,
                new String("鉴权失败：系统忙，请稍候再试"));
        /** 鉴权失败：系统内部错误 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_OTHER_ERROR,
                new String("鉴权失败：系统内部错误"));
        /** 鉴权失败：用户身份验证失败, 请重试 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_INVALID_USER,
                new String("鉴权失败：用户身份验证失败, 请重试"));
        /** 鉴权失败：应用身份验证失败 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_INVALID_APP,
                new String("鉴权失败：应用身份验证失败"));
        /** 鉴权失败：授权文件制作失败 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_LICENSE_ERROR,
                new String("鉴权失败：授权文件制作失败"));
        /** 鉴权失败：数字签名错误 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_INVALID_SIGN,
                new String("鉴权失败：数字签名错误"));
        /** 鉴权失败：能力不存在 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_NO_ABILITY,
                new String("鉴权失败：能力不存在"));
        /** 鉴权失败：应用不存在 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_NO_APP,
                new String("鉴权失败：应用不存在"));
        /** 计费点尚在订购保护期内，请稍候再订购 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_TIME_LIMIT,
                new String("计费点尚在订购保护期内，请稍候再订购"));
        /** 鉴权失败：未定义错误 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_UNDEFINED_ERROR,
                new String("鉴权失败：未定义错误"));
        /** 鉴权失败：SDK内部错误 */
        msgMap.put(OnLicenseListener.StatusCode.AUTH_SDK_ERROR,
                new String("鉴权失败：SDK内部错误"));
        /** 非移动用户，不能使用该业务 */
        msgMap.put(OnLicenseListener.StatusCode.SUBSCRIBER_NOT_CMCC,
                new String("非移动用户，不能使用该业务"));
        /** 用户身份无法识别(申请安全凭证失败) */
        msgMap.put(OnLicenseListener.StatusCode.SUBSCRIBER_NOT_IDENTIFIED,
                new String("用户身份无法识别(申请安全凭证失败)"));
        /** 用户身份无法识别(安全凭证初始化失败，可能没有SIM卡) */
        msgMap.put(OnLicenseListener.StatusCode.SUBSCRIBER_INIT_FAILURE,
                new String("用户身份无法识别(安全凭证初始化失败，可能没有SIM卡)"));
        /** 用户身份识别超时(请检查网络连接) */
        msgMap.put(OnLicenseListener.StatusCode.SUBSCRIBER_IDENTIFY_TIMEOUT,
                new String("用户身份识别超时(请检查网络连接)"));

        ///////////////////////////////计费结果///////////////////////////////////////////////////
        /** 订购成功 */
        msgMap.put(OnBillingListener.StatusCode.SUCCEED, new String("订购成功"));
        /** 订购失败：订购结果解析失败 */
        msgMap.put(OnBillingListener.StatusCode.BILL_PARSE_FAIL,
                new String("订购失败：订购结果解析失败"));
        /** 订购失败：订购请求网络错误 */
        msgMap.put(OnBillingListener.StatusCode.BILL_NETWORK_FAIL,
                new String("订购失败：订购请求网络错误"));
        /** 订购失败：订购系统内部错误 */
        msgMap.put(OnBillingListener.StatusCode.BILL_INTERNAL_FAIL,
                new String("订购失败：订购系统内部错误"));
        /** 订购失败：支付密码错误 */
        msgMap.put(OnBillingListener.StatusCode.BILL_PW_FAIL,
                new String("订购失败：支付密码错误"));
        /** 订购失败：当前会话无效(超过重试次数) */
        msgMap.put(OnBillingListener.StatusCode.BILL_INVALID_SESSION,
                new String("订购失败：当前会话无效(超过重试次数)"));
        /** 订购失败：系统忙，请稍候再试 */
        msgMap.put(OnBillingListener.StatusCode.BILL_CSSP_BUSY,
                new String("订购失败：系统忙，请稍候再试"));
        /** 订购失败：应用身份验证失败 */
        msgMap.put(OnBillingListener.StatusCode.BILL_INVALID_APP,
                new String("订购失败：应用身份验证失败"));
        /** 订购失败：制作授权文件错误 */
        msgMap.put(OnBillingListener.StatusCode.BILL_LICENSE_ERROR,
                new String("订购失败：制作授权文件错误"));
        /** 订购失败：数字签名不正确 */
        msgMap.put(OnBillingListener.StatusCode.BILL_INVALID_SIGN,
                new String("订购失败：数字签名不正确"));
        /** 订购失败：请求能力不存在 */
        msgMap.put(OnBillingListener.StatusCode.BILL_NO_ABILITY,
                new String("订购失败：请求能力不存在"));
        /** 订购失败：应用不存在 */
        msgMap.put(OnBillingListener.StatusCode.BILL_NO_APP,
                new String("订购失败：应用不存在"));
        /** 订购失败：未定义错误 */
        msgMap.put(OnBillingListener.StatusCode.BILL_UNDEFINED_ERROR,
                new String("订购失败：未定义错误"));
        /** 订购失败：SDK内部错误 */
        msgMap.put(OnBillingListener.StatusCode.BILL_SDK_ERROR,
                new String("订购失败：SDK内部错误"));
        /** 订购失败：身份验证失败, 请重试 */
        msgMap.put(OnBillingListener.StatusCode.BILL_INVALID_USER,
                new String("订购失败：身份验证失败, 请重试"));
        /** 订购失败：返回的授权文件无效 */
        msgMap.put(OnBillingListener.StatusCode.BILL_INVALID_LICENSE,
                new String("订购失败：返回的授权文件无效"));
        /**
         * 订购失败：超过订购数量限制
         */
        msgMap.put(OnBillingListener.StatusCode.ORDERCOUNT_LIMIT,
                new String("订购失败：超过订购数量限制"));
        /**
         * 订购已取消
         */
        msgMap.put(OnBillingListener.StatusCode.BILL_CANCEL_FAIL,
                new String("订购已取消"));
        /////////////退订结果///////////////////////////////////////////////////
        /** 退订成功 */
        msgMap.put(OnUnsubscribeListener.StatusCode.SUCCEED, new String("退订成功"));
        /** 退订失败：该业务无法退订 */
        msgMap.put(OnUnsubscribeListener.StatusCode.UNSUB_FORBIDDEN,
                new String("退订失败：该业务无法退订"));
        /** 退订失败：该业务未订购 */
        msgMap.put(OnUnsubscribeListener.StatusCode.UNSUB_NO_ORDER,
                new String("退订失败：该业务未订购"));
        /** 退订失败：系统内部错误 */
        msgMap.put(OnUnsubscribeListener.StatusCode.UNSUB_INTERNAL_ERROR,
                new String("退订失败：系统内部错误"));
        /** 退订失败：网络错误 */
        msgMap.put(OnUnsubscribeListener.StatusCode.NETWORK_FAIL,
                new String("退订失败：网络错误"));
        /** 退订失败：解析错误 */
        msgMap.put(OnUnsubscribeListener.StatusCode.PARSE_FAIL,
                new String("退订失败：解析错误"));
        /** 退订失败：SDK内部错误 */
        msgMap.put(OnUnsubscribeListener.StatusCode.SDK_ERROR,
                new String("退订失败：SDK内部错误"));
        /** 退订失败：自测试模式下不支持退订 */
        msgMap.put(OnUnsubscribeListener.StatusCode.SELFTEST_UNSUPPORT,
                new String("退订失败：自测试模式下不支持退订"));
        /** 退订失败：没有身份凭证，请重新鉴权 */
        msgMap.put(OnUnsubscribeListener.StatusCode.SUBSCRIBER_NOT_IDENTIFIED,
                new String("退订失败：没有身份凭证，请重新鉴权"));
        /** 退订失败：凭证初始化失败，可能没有SIM卡 */
        msgMap.put(OnUnsubscribeListener.StatusCode.SUBSCRIBER_INIT_FAILURE,
                new String("退订失败：凭证初始化失败，可能没有SIM卡"));
    }
}
