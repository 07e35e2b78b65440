/*
 * Sends a registration id and store value by wrapping them, with the callback, in a
 * DeviceTokenRequest. The request goes onto the Volley queue that Processor took from
 * ConnectionHelper. request only forwards to processData and returns right after queuing.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.DeviceTokenRequestCallback;
import com.tallavik.android.nabu.servers.DeviceTokenRequest;

public class DeviceTokenProcessor extends Processor {
    public DeviceTokenProcessor(Context context) {
        super(context);
    }
    public void request(Context context, String registrationId, String store, DeviceTokenRequestCallback callback) {
        processData(context, registrationId, store, callback);
    }

    private void processData(Context context, String registrationId, String store, DeviceTokenRequestCallback callback) {
        DeviceTokenRequest request =
                new DeviceTokenRequest(context, registrationId, store, callback);
        queue.add(request);
    }
}
