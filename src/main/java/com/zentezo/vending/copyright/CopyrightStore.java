package com.zentezo.vending.copyright;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import mm.vending.OnLicenseListener;

public final class CopyrightStore extends com.zentezo.vending.db.DbAdapter implements CopyrightProvider {
	private OnLicenseListener.StatusCode status;

	public CopyrightStore(final Context context) {
		super(context);
	}

	@Override
	public final String queryCopyright(final String appId, final String key) {
		String queryRet = null;
		openDb();
		Cursor cursor = db.query("copyright", new String[] { "content" }, "appid=? and imsi=?", new String[] { appId, ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId() }, null, null, null);
		// When several rows match, only the first one is read.
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			closeDb();
			status = OnLicenseListener.StatusCode.COPYRIGHT_NOT_FOUND;
		} else {
			queryRet = cursor.getString(cursor.getColumnIndex("content"));
			cursor.close();
			closeDb();
		}
		return queryRet;
	}

	@Override
	public final OnLicenseListener.StatusCode getStatus() {
		return status;
	}

	public final void saveCopyright(final String appId, final String content) {
		ContentValues values = new ContentValues();
		values.put("imsi", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
		values.put("appid", appId);
		values.put("content", content);
		openDb();
		// Any row for this app and subscriber is deleted before the insert, so a save leaves a
		// single row for that pair.
		db.delete("copyright", "appID = ? and imsi = ?", new String[] { appId, ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId() });
		db.insert("copyright", null, values);
		closeDb();
	}
}
