/*
 * Callback for the authentication run that Purchase drives. onBeforeApply and onAfterApply
 * surround the identity-certificate application, and onLicenseFinish reports the outcome.
 */
package mm.vending;

/**
 * 鉴权回调：身份凭证、版权声明和授权检查的结果。
 */
public interface OnLicenseListener {

    enum StatusCode {
        SUCCEED,
        COPYRIGHT_VALIDATE_FAIL,
        COPYRIGHT_PARSE_FAIL,
        COPYRIGHT_NETWORK_FAIL,
        COPYRIGHT_NOT_FOUND,
        AUTH_NOT_DOWNLOAD,
        AUTH_VALIDATE_FAIL,
        AUTH_PARSE_FAIL,
        AUTH_NETWORK_FAIL,
        /**
         * Purchase reports this when the server answers with text but has no license for the pay
         * code; it then goes on to order the pay code.
         */
        AUTH_NOT_FOUND,
        AUTH_FORBIDDEN,
        AUTH_FROZEN,
        AUTH_PAYCODE_ERROR,
        AUTH_NO_AUTHORIZATION,
        AUTH_CSSP_BUSY,
        AUTH_OTHER_ERROR,
        AUTH_INVALID_USER,
        AUTH_INVALID_APP,
        AUTH_LICENSE_ERROR,
        AUTH_INVALID_SIGN,
        AUTH_NO_ABILITY,
        AUTH_NO_APP,
        AUTH_TIME_LIMIT,
        AUTH_UNDEFINED_ERROR,
        AUTH_SDK_ERROR,
        /**
         * Purchase returns this when the IMSI starts with none of its China Mobile prefixes.
         */
        SUBSCRIBER_NOT_CMCC,
        SUBSCRIBER_NOT_IDENTIFIED,
        /**
         * Purchase returns this when initialising the client SDK throws.
         */
        SUBSCRIBER_INIT_FAILURE,
        SUBSCRIBER_IDENTIFY_TIMEOUT
    }

    /** 鉴权结束，status为结果。 */
    void onLicenseFinish(StatusCode status);

    /** 开始申请身份凭证之前。 */
    void onBeforeApply();

    /** 身份凭证申请结束之后。 */
    void onAfterApply();
}
