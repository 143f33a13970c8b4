/*
 * Reads and writes two values in the app's default shared preferences under fixed keys.
 */
package com.velverio.jcsr.data;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Trace progress and the show-trace switch, kept in the default preferences.
 */
public class AppPreference {
    private static final String KEY_TRACE_DATA = "trace_data";
    private static final String KEY_SHOW_TRACE = "show_trace";

    public static String getTraceData(Context context) {
        // Null until setTraceData has stored something.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TRACE_DATA, null);
    }

    public static void setTraceData(Context context, String data) {
        // commit writes synchronously, so the value is saved by the time this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_TRACE_DATA, data).commit();
    }

    public static boolean isShowTrace(Context context) {
        // The switch counts as on when it has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOW_TRACE, true);
    }
}
