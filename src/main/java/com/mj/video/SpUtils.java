/*
 * Reads and writes single booleans in a named private SharedPreferences file; writes use apply, so
 * they reach memory at once and disk in the background.
 */
package com.mj.video;

import android.content.Context;

public class SpUtils {
    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
