/*
 * Submits a list of data permissions: request passes the list and the callback into a
 * DataPermissionSettingRequest and adds it to the Volley queue inherited from Processor. The call
 * returns immediately, and this code does not check or copy the list.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.DataPermissionSettingCallback;
import com.tallavik.android.nabu.models.AppDataPermission;
import com.tallavik.android.nabu.servers.DataPermissionSettingRequest;

import java.util.List;

public class DataPermissionSettingProcessor extends Processor {
    public DataPermissionSettingProcessor(Context context) {
        super(context);
    }

    public void request(Context context, List<AppDataPermission> permissions, DataPermissionSettingCallback callback) {
        processToken(context, permissions, callback);
    }

    private void processToken(Context context, List<AppDataPermission> permissions, DataPermissionSettingCallback callback) {
        DataPermissionSettingRequest request = new DataPermissionSettingRequest(context, permissions, callback);
        queue.add(request);
    }
}
