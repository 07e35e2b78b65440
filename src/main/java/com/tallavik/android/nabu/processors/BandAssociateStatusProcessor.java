package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.BandAssociatedStatusCallback;
import com.tallavik.android.nabu.servers.BandAssociationStatusRequest;

public class BandAssociateStatusProcessor extends Processor {
    public BandAssociateStatusProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String device_token, BandAssociatedStatusCallback callback) {
        BandAssociationStatusRequest request =
                new BandAssociationStatusRequest(context, device_token, callback);
        queue.add(request);
    }
}
