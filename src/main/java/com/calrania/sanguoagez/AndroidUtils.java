/*
 * Reads values from the app's manifest meta-data through a Context stored by init, which must run
 * before any getter. readKey fetches the package's ApplicationInfo with GET_META_DATA and returns
 * the value stored under a key. The typed getters only cast that value, so the type stored in the
 * manifest must match the getter used.
 */
package com.calrania.sanguoagez;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AndroidUtils {
    static Context context;

    public static void init(Context _context) {
        context = _context;
    }

    private static Object readKey(String keyName) {
        Object o = null;
        try {
            ApplicationInfo appi = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appi.metaData;
            o = bundle.get(keyName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // o stays null when the package lookup throws NameNotFoundException or the bundle has no
        // entry for the key.
        return o;
    }

    public static int getInt(String keyName) {
        return (Integer) readKey(keyName);
    }

    public static String getString(String keyName) {
        return (String) readKey(keyName);
    }

    public static Boolean getBoolean(String keyName) {
        return (Boolean) readKey(keyName);
    }

    public static Object get(String keyName) {
        return readKey(keyName);
    }
}
