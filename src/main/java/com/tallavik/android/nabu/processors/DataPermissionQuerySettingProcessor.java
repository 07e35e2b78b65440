/*
 * Queues a DataPermissionQuerySettingRequest for one app id. request forwards to processToken,
 * which builds the request with the context and callback and adds it to the Volley queue from
 * Processor. The method returns before any response arrives.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.DataPermissionQuerySettingCallback;
import com.tallavik.android.nabu.servers.DataPermissionQuerySettingRequest;

public class DataPermissionQuerySettingProcessor extends Processor {
    public DataPermissionQuerySettingProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String appId, DataPermissionQuerySettingCallback callback) {
        processToken(context, appId, callback);
    }

    private void processToken(Context context, String appId, DataPermissionQuerySettingCallback callback) {
        DataPermissionQuerySettingRequest request = new DataPermissionQuerySettingRequest(context, appId, callback);
        queue.add(request);
    }
}
