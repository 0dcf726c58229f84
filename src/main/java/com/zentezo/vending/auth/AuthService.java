package com.zentezo.vending.auth;

import mm.vending.OnLicenseListener;

/**
 * 签权接口
 *
 */
public interface AuthService {
    /**
     * Asks for the license of the request; returns its text, or null with the reason in
     * getStatus.
     */
    String requestLicense(AuthRequest request);

    OnLicenseListener.StatusCode getStatus();
}
