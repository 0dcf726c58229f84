/*
 * Opens the SDK's SQLite database and creates both tables on first use. Subclasses call openDb,
 * work through db, and then call closeDb.
 */
package com.zentezo.vending.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：版权声明表copyright和授权文件表license。
 */
public class DbAdapter {
	private static final String DB_NAME = "zentezo_vending.db";
	private static final int DB_VERSION = 1;

	protected Context context;
	protected SQLiteDatabase db;
	private SQLiteOpenHelper helper;

	public DbAdapter(final Context context) {
		this.context = context;
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				// onCreate runs only when the database file does not exist yet, so existing
				// installs keep the old tables after these statements change.
				database.execSQL("create table copyright (_id integer primary key autoincrement, appid text, imsi text, content text)");
				database.execSQL("create table license (_id integer primary key autoincrement, appid text, paycode text, orderno text, imsi text, content text, starttime integer, expirytime integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			}
		};
	}

	protected final void openDb() {
		db = helper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes the connection. Setting db to null makes any use outside an
	 * openDb/closeDb pair fail at once.
	 */
	protected final void closeDb() {
		helper.close();
		db = null;
	}
}
