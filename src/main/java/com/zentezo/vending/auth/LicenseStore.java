/*
 * Keeps license texts in the license table and tags each row with the IMSI the telephony service
 * reports at the time of the call. insert and delete find rows by pay code and order number;
 * saveLicense finds them by application id. Each method opens the database, does its work and
 * closes it again.
 */
package com.zentezo.vending.auth;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.zentezo.vending.db.DbAdapter;

/**
 * 授权文件的本地存储（license表），按当前用户的imsi分开保存。
 *
 */
public final class LicenseStore extends DbAdapter {

    public LicenseStore(Context context) {
        super(context);
    }

    /**
     * Read fresh on each call, so after a SIM change, delete no longer matches rows written under
     * the old IMSI.
     */
    private String getImsi() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    /** Keeps the license of an order of the pay code. */
    public final void insert(String signSource, String orderNo, String content, long startTime,
            long expiryTime) {
        ContentValues values = new ContentValues();
        values.put("paycode", signSource);
        values.put("orderno", orderNo);
        values.put("imsi", getImsi());
        values.put("content", content);
        values.put("starttime", startTime);
        values.put("expirytime", expiryTime);
        openDb();
        db.insert("license", null, values);
        closeDb();
    }

    /** Drops the license of an order of the pay code. */
    public final void delete(String signSource, String orderNo) {
        openDb();
        db.delete("license", "paycode = ? and orderno = ? and imsi = ?",
                new String[] { signSource, orderNo, getImsi() });
        closeDb();
    }

    /** Replaces what is kept for the application, as CopyrightStore.saveCopyright does. */
    public final void saveLicense(String appId, String content) {
        ContentValues values = new ContentValues();
        values.put("appid", appId);
        values.put("imsi", getImsi());
        values.put("content", content);
        openDb();
        // Deleting first keeps this method to one row per application and IMSI. Rows from insert
        // have no appid, so this delete leaves them alone.
        db.delete("license", "appid = ? and imsi = ?", new String[] { appId, getImsi() });
        db.insert("license", null, values);
        closeDb();
    }
}
