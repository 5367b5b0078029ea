/*
 * Keeps the last login name in the "dgc_accounts" preferences. Every getInstance wraps the same
 * file, so instances see each other's writes.
 */
package com.talvetro.gc.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the account of the last login on this device.
 */
public final class AccountStore {
    private final SharedPreferences prefs;

    private AccountStore(final Context context) {
        prefs = context.getSharedPreferences("dgc_accounts", Context.MODE_PRIVATE);
    }

    public static AccountStore getInstance(final Context context) {
        return new AccountStore(context);
    }

    public void saveAccount(final String id, final String name) {
        // commit writes synchronously, and a later save replaces the earlier name.
        prefs.edit().putString("last_name", name).commit();
    }

    /** The name of the last account, or null when none logged in here. */
    public String getLastAccount() {
        return prefs.getString("last_name", null);
    }
}
