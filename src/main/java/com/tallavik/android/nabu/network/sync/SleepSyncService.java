/*
 * Hosts one SleepSyncAdapter per process and hands its binder to clients that bind. The adapter
 * sits in a static field, is built once under a lock, and is kept after onDestroy.
 */
package com.tallavik.android.nabu.network.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SleepSyncService extends Service {
    private static final String TAG = "SyncService";
    private static final Object sSyncAdapterLock = new Object();
    private static SleepSyncAdapter sSyncAdapter = null;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SleepSyncAdapter(getApplicationContext(), true);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Android runs onCreate before onBind, so sSyncAdapter is already set here.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
