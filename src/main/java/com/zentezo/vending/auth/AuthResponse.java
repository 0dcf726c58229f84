/*
 * Adds the return code and session id to the license fields. Its setters are package-private, so
 * only code in this package, such as LicenseParser, fills them.
 */
package com.zentezo.vending.auth;

/**
 * 签权响应：返回码、会话号，以及响应或授权文件中带的授权信息。
 *
 */
public final class AuthResponse extends License {
    private String code;
    private String sessionId;

    public final String getCode() {
        return code;
    }

    final void setCode(String code) {
        this.code = code;
    }

    public final String getSessionId() {
        return sessionId;
    }

    final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
