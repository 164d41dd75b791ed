/*
 * Stores, reads and deletes a single account under one key; a save replaces the previous account.
 */
package com.drasato.keycloak_intune.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.drasato.keycloak_intune.util.GsonUtil;

/**
 * Keeps the one signed-in account as JSON in a private preferences file.
 */
public class AppSettings {

    private static final String PREFS_NAME = "keycloak_intune_app_settings";
    private static final String KEY_ACCOUNT = "app_account";

    public static void saveAccount(Context context, AppAccount account) {
        // apply writes to disk in the background, but a getAccount right after already sees the
        // new value in memory.
        getPrefs(context).edit().putString(KEY_ACCOUNT, GsonUtil.gson2String(account)).apply();
    }

    /**
     * Returns null when no account is saved.
     */
    public static AppAccount getAccount(Context context) {
        String json = getPrefs(context).getString(KEY_ACCOUNT, null);
        // Malformed stored JSON makes Gson throw instead of returning null.
        return json == null ? null : GsonUtil.gson2Bean(json, AppAccount.class);
    }

    public static void clearAccount(Context context) {
        getPrefs(context).edit().remove(KEY_ACCOUNT).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
