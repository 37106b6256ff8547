/*
 * Fetches the private preferences file on each call and reads or writes single string and boolean
 * values in it.
 */
package com.ixnebex.packing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地键值存储：所有键存放在同一个 SharedPreferences 文件里
 */
public class SharedPreferencesUtil {

    private static final String FILE_NAME = "cyvelin_data";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates memory at once, so a following get sees the value, while the disk write
        // happens in the background.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
