package com.tallavik.android.nabu.network.sync;

import android.content.Context;

import com.tallavik.android.nabu.servers.FileUploader;

/** Uploads the sleep file of each paired band. */
public class SleepSyncAdapter extends FitnessSyncAdapter {
    /**
     * The upload loop of FitnessSyncAdapter, run with the sleep file type.
     */
    public SleepSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, FileUploader.SLEEP);
    }
}
