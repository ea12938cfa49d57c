/*
 * Wraps one private preferences file named WozStorage; of opens it anew on each call, and a
 * missing key reads as null.
 */
package cn.veldera.lib.wozkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 键值存储
 */
public class WozStorage {
    private final SharedPreferences preferences;

    private WozStorage(Context context) {
        preferences = context.getSharedPreferences("WozStorage", Context.MODE_PRIVATE);
    }

    public static WozStorage of(Context context) {
        return new WozStorage(context);
    }

    public void put(String key, String value) {
        // commit writes synchronously, blocking the caller until the value is stored.
        preferences.edit().putString(key, value).commit();
    }

    public String getAsString(String key) {
        return preferences.getString(key, null);
    }
}
