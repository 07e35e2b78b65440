/*
 * Wraps the callback in an AppPermissionQuerySettingRequest and adds it to the Volley queue
 * inherited from Processor. request returns at once. The callback is handed to the request and is
 * never called here.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.AppPermissionQuerySettingCallback;
import com.tallavik.android.nabu.servers.AppPermissionQuerySettingRequest;

public class AppPermissionQuerySettingProcessor extends Processor{
    public AppPermissionQuerySettingProcessor(Context context) {
        super(context);
    }

    public void request(Context context, AppPermissionQuerySettingCallback callback) {
        processToken(context, callback);
    }

    private void processToken(Context context, AppPermissionQuerySettingCallback callback) {
        AppPermissionQuerySettingRequest request = new AppPermissionQuerySettingRequest(context, callback);
        queue.add(request);
    }
}
