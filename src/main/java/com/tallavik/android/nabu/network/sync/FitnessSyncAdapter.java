/*
 * Runs as the sync adapter for one file type: the framework calls onPerformSync, which reloads the
 * paired bands from the database and starts one FileUploader upload per band that has an id. The
 * public constructor picks the fitness type; SleepSyncAdapter passes the sleep type through the
 * package-private one. Upload results are only logged and syncResult is left untouched.
 */
package com.tallavik.android.nabu.network.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.servers.FileUploader;
import com.tallavik.android.nabu.utilities.Utility;

/** Uploads the fitness file of each paired band, as NabuUploadService does. */
public class FitnessSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";
    private final String fileType;

    public FitnessSyncAdapter(Context context, boolean autoInitialize) {
        this(context, autoInitialize, FileUploader.FITNESS);
    }

    /**
     * Lets subclasses choose the file type, which is used in the logs and in every upload.
     */
    FitnessSyncAdapter(Context context, boolean autoInitialize, String fileType) {
        super(context, autoInitialize);
        this.fileType = fileType;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        Log.i(TAG, "Syncing " + fileType + " for " + authority);
        // Refreshes AppSingleton's list from the database first, so bands paired since the app
        // last loaded them are included.
        Utility.loadPairedDevices(getContext());
        FileUploader.FileUploadResponseListener resp = new FileUploader.FileUploadResponseListener() {
            @Override
            public void uploadSuccess() {
                Log.i(TAG, "Upload success " + fileType);
            }

            @Override
            public void uploadFail() {
                Log.i(TAG, "Upload fail " + fileType);
            }
        };
        for (Device d : AppSingleton.getInstance().getPairedDeviceList(getContext())) {
            // Bands with no id are skipped.
            if (!TextUtils.isEmpty(d.deviceId))
                new FileUploader().uploadFile(getContext(), d.deviceId, fileType, resp);
        }
    }
}
