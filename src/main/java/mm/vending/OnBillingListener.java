/*
 * Callback that receives the outcome of an order as a single status code.
 */
package mm.vending;

/**
 * 计费回调：订购的结果。
 */
public interface OnBillingListener {

    enum StatusCode {
        SUCCEED,
        BILL_PARSE_FAIL,
        BILL_NETWORK_FAIL,
        BILL_INTERNAL_FAIL,
        BILL_PW_FAIL,
        BILL_INVALID_SESSION,
        BILL_CSSP_BUSY,
        BILL_INVALID_APP,
        BILL_LICENSE_ERROR,
        BILL_INVALID_SIGN,
        BILL_NO_ABILITY,
        BILL_NO_APP,
        BILL_UNDEFINED_ERROR,
        BILL_SDK_ERROR,
        BILL_INVALID_USER,
        BILL_INVALID_LICENSE,
        ORDERCOUNT_LIMIT,
        /**
         * Purchase reports this when the user leaves the payment dialog with cancel.
         */
        BILL_CANCEL_FAIL
    }

    /** 订购结束，status为结果。 */
    void onBillingFinish(StatusCode status);
}
