/*
 * Registers the app's sync account and schedules fitness and sleep syncs against it.
 * CreateSyncAccount adds the account and marks both sync authorities as syncable, automatic and
 * periodic. It then requests an immediate sync of each on the call that creates the account, or on
 * any call made while the setup flag is still unsaved. TriggerFitnessRefresh and
 * TriggerSleepRefresh can also be called on their own to force a sync.
 */
package com.tallavik.android.nabu.network.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SyncUtils {
    /**
     * Integer division gives 300, and addPeriodicSync reads this as seconds, so each authority
     * syncs every five minutes.
     */
    private static final long SYNC_FREQUENCY = 3600/12;
    private static final String PREF_SETUP_COMPLETE = "setup_complete";
    public static void CreateSyncAccount(Context context) {
        boolean newAccount = false;
        boolean setupComplete = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE, false);
        Account account = GenericAccountService.GetAccount();
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists, so the settings
        // below are applied only on the call that creates it.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, "com.tallavik.android.nabu.network.sync.fitness.syncadapter", 1);

            ContentResolver.setSyncAutomatically(account, "com.tallavik.android.nabu.network.sync.fitness.syncadapter", true);
            ContentResolver.addPeriodicSync(account, "com.tallavik.android.nabu.network.sync.fitness.syncadapter", new Bundle(), SYNC_FREQUENCY);
            ContentResolver.setIsSyncable(account, "com.tallavik.android.nabu.network.sync.sleep.syncadapter", 1);
            ContentResolver.setSyncAutomatically(account, "com.tallavik.android.nabu.network.sync.sleep.syncadapter", true);
            ContentResolver.addPeriodicSync(account, "com.tallavik.android.nabu.network.sync.sleep.syncadapter", new Bundle(), SYNC_FREQUENCY);
            newAccount = true;
        }
        // This also reruns the first sync when the account exists but the flag was never saved.
        if (newAccount || !setupComplete) {
            TriggerFitnessRefresh();
            TriggerSleepRefresh();
            // commit writes synchronously, so the flag is stored before the method returns.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SETUP_COMPLETE, true).commit();
        }
    }
    public static void TriggerFitnessRefresh() {
        // The manual flag makes the request ignore the auto-sync setting and backoff, and the
        // expedited flag puts it ahead of queued syncs.
        Bundle b = new Bundle();
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(),
                "com.tallavik.android.nabu.network.sync.fitness.syncadapter",
                b);
    }
    public static void TriggerSleepRefresh() {
        Bundle b = new Bundle();
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(),
                "com.tallavik.android.nabu.network.sync.sleep.syncadapter",
                b);
    }
}
