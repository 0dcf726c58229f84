/*
 * Callback that receives the outcome of an unsubscribe request as a single status code.
 */
package mm.vending;

/**
 * 退订回调：退订的结果。
 */
public interface OnUnsubscribeListener {

    enum StatusCode {
        SUCCEED,
        UNSUB_FORBIDDEN,
        UNSUB_NO_ORDER,
        UNSUB_INTERNAL_ERROR,
        NETWORK_FAIL,
        PARSE_FAIL,
        SDK_ERROR,
        SELFTEST_UNSUPPORT,
        SUBSCRIBER_NOT_IDENTIFIED,
        SUBSCRIBER_INIT_FAILURE
    }

    /** 退订结束，status为结果。 */
    void onUnsubscribeFinish(StatusCode status);
}
