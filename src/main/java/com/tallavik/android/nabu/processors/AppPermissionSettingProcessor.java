/*
 * Submits a list of app permissions: request passes the list and the callback into an
 * AppPermissionSettingRequest and adds it to the Volley queue inherited from Processor. The call
 * returns immediately, and this code does not check or copy the list.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.AppPermissionSettingCallback;
import com.tallavik.android.nabu.models.AppPermission;
import com.tallavik.android.nabu.servers.AppPermissionSettingRequest;

import java.util.List;

public class AppPermissionSettingProcessor extends Processor {
    public AppPermissionSettingProcessor(Context context) {
        super(context);
    }

    public void request(Context context, List<AppPermission> permissions, AppPermissionSettingCallback callback) {
        processToken(context, permissions, callback);
    }

    private void processToken(Context context, List<AppPermission> permissions, AppPermissionSettingCallback callback) {
        AppPermissionSettingRequest request = new AppPermissionSettingRequest(context, permissions, callback);
        queue.add(request);
    }
}
