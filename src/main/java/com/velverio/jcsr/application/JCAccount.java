/*
 * Keeps the account name and token in the app's default shared preferences and mirrors each value
 * into SolutionConfig, so the in-memory config matches what is stored. Call init once at startup
 * to load the saved values; each setter writes to storage first and then updates SolutionConfig.
 */
package com.velverio.jcsr.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velverio.map.solution.SolutionConfig;

public class JCAccount
{
    /**
     * Preference keys; changing either string leaves values saved under the old key unread.
     */
    private static final String PREFERENCE_KEY_ACCOUNT = "_acount";
    private static final String PREFERENCE_KEY_TOKEN = "_token";

    public static void init(Context context)
    {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // Before anything has been saved, both reads return null, and null is what SolutionConfig
        // receives.
        String account = preference.getString(PREFERENCE_KEY_ACCOUNT, null);
        String token = preference.getString(PREFERENCE_KEY_TOKEN, null);
        SolutionConfig.setAccount(account);
        SolutionConfig.setToken(token);
    }

    public static void setAccount(Context context, String account)
    {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the value is stored before SolutionConfig is updated
        // on the next line.
        preference.edit().putString(PREFERENCE_KEY_ACCOUNT, account).commit();
        SolutionConfig.setAccount(account);
    }

    public static void setToken(Context context, String token)
    {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        preference.edit().putString(PREFERENCE_KEY_TOKEN, token).commit();
        SolutionConfig.setToken(token);
    }
}
