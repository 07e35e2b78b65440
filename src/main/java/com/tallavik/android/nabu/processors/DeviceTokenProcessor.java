package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.DeviceTokenRequestCallback;
import com.tallavik.android.nabu.servers.DeviceTokenRequest;

public class DeviceTokenProcessor extends Processor {
    public DeviceTokenProcessor(Context context) {
        super(context);
    }
    public void request(Context context, String device_id, String gcm_token, DeviceTokenRequestCallback callback) {
        processData(context, device_id, gcm_token, callback);
    }

    private void processData(Context context, String device_id, String gcm_token, DeviceTokenRequestCallback callback) {
        DeviceTokenRequest request =
                new DeviceTokenRequest(context, device_id, gcm_token, callback);
        queue.add(request);
    }
}
