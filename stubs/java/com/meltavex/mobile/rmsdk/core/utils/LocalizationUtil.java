/*
 * Stand-in for the sign-in SDK's string table (core.utils.LocalizationUtil): the texts its views
 * show, in Chinese, or in English when the device language is not Chinese.
 */
package com.meltavex.mobile.rmsdk.core.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizationUtil {
	private static LocalizationUtil instance;

	private final Map<String, String> strings = new HashMap<String, String>();

	private LocalizationUtil(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale != null && "zh".equals(locale.getLanguage())) {
			strings.put("load_hud_string", "加载中...");
			strings.put("profile_photo_load_failure", "头像加载失败");
		} else {
			strings.put("load_hud_string", "Loading...");
			strings.put("profile_photo_load_failure", "Failed to load the profile photo");
		}
	}

	public static synchronized LocalizationUtil getInstance(Context context) {
		if (instance == null) {
			instance = new LocalizationUtil(context);
		}
		return instance;
	}

	/** The text for the key, or the key itself when the table has none. */
	public String getString(String key) {
		String s = strings.get(key);
		return s != null ? s : key;
	}
}
