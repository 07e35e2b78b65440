package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.BandRequestCallback;
import com.tallavik.android.nabu.servers.BandDisociateRequest;

public class BandDisociateProcessor extends Processor {
    public BandDisociateProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String deviceToken, BandRequestCallback callback) {
        processData(context, deviceToken, callback);
    }

    private void processData(Context context, String deviceToken, BandRequestCallback callback) {
        BandDisociateRequest request =
                new BandDisociateRequest(context, deviceToken, callback);
        queue.add(request);
    }
}
