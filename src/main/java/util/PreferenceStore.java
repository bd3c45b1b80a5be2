/*
 * Static helpers over one SharedPreferences file opened in private mode. Writes use apply(), so
 * the new value can be read back at once while the disk write finishes later.
 * getConnectionDuration turns the stored connection start time into an elapsed clock string.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's preferences, all in the "PREF" file.
 */
public class PreferenceStore {

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // apply() returns before the file is written, but later reads in this process already see
        // the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String... keys) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }

    /** Read back by MainActivity.showMessageDialog as the int MESSAGE_VERSION. */
    public static void saveMessageVersion(Context context, int version) {
        prefs(context).edit().putInt("MESSAGE_VERSION", version).apply();
    }

    /** Time since CONNECTION_TIME as HH:mm:ss; 00:00:00 when it is missing or unreadable. */
    public static String getConnectionDuration(Context context) {
        long seconds = 0;
        try {
            // The empty default cannot be parsed, so a missing CONNECTION_TIME throws here and the
            // catch leaves seconds at 0.
            long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(getString(context, "CONNECTION_TIME", "")).getTime();
            // A start time in the future is clamped to 0 rather than shown as negative.
            seconds = Math.max(0, (System.currentTimeMillis() - start) / 1000);
        } catch (Exception ignored) {
        }
        // Example: 3725 s gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, so "01:02:05".
        // Hours are not wrapped, so 90000 s gives "25:00:00".
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
