package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.BandRequestCallback;
import com.tallavik.android.nabu.servers.BandAssociateRequest;

public class BandAssociateProcessor extends Processor {
    public BandAssociateProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String deviceToken, BandRequestCallback callback) {
        processData(context, deviceToken, callback);
    }

    private void processData(Context context, String deviceToken, BandRequestCallback callback) {
        BandAssociateRequest request =
                new BandAssociateRequest(context, deviceToken, callback);
        queue.add(request);
    }
}
