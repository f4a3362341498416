/*
 * Reads and writes values in the app's private "config" preferences file, looking it up through
 * the given Context on each call.
 */
package cn.com.evvarix.handerstarbms.Utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    private static final String NAME = "config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue, Context context) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getString right after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue, Context context) {
        // Throws ClassCastException if the key holds a value that is not an int.
        return prefs(context).getInt(key, defValue);
    }
}
