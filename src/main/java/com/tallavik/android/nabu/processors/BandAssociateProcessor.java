/*
 * Queues a BandAssociateRequest for the given band id. request forwards to processData, which
 * builds the request with the context and callback and adds it to the Volley queue from Processor.
 * The band id is passed on unchecked.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.BandRequestCallback;
import com.tallavik.android.nabu.servers.BandAssociateRequest;

public class BandAssociateProcessor extends Processor {
    public BandAssociateProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String bandId, BandRequestCallback callback) {
        processData(context, bandId, callback);
    }

    private void processData(Context context, String bandId, BandRequestCallback callback) {
        BandAssociateRequest request =
                new BandAssociateRequest(context, bandId, callback);
        queue.add(request);
    }
}
