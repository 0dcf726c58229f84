/*
 * Filled by LicenseParser. Both times stay 0 when their tags are absent.
 */
package com.zentezo.vending.auth;

/**
 * 授权文件：订单号、计费点、用户imsi和有效期（毫秒）。
 *
 */
public class License {
    public String orderNo;
    public String signSource;
    public String imsi;
    public long startTime;
    public long expiryTime;
}
