/*
 * Queues a NabuQuerySettingRequest for one app id. request forwards to processToken, which builds
 * the request with the context and callback and adds it to the Volley queue from Processor. The
 * call returns at once.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.NabuQuerySettingCallback;
import com.tallavik.android.nabu.servers.NabuQuerySettingRequest;

public class NabuQuerySettingProcessor extends Processor {
    public NabuQuerySettingProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String appId, NabuQuerySettingCallback callback) {
        processToken(context, appId, callback);
    }

    private void processToken(Context context, String appId, NabuQuerySettingCallback callback) {
        NabuQuerySettingRequest request = new NabuQuerySettingRequest(context, appId, callback);
        queue.add(request);
    }
}
