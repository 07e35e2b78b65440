/*
 * Builds a BandAssociationStatusRequest for one band id with the given callback. It adds the
 * request to the Volley queue inherited from Processor and returns before the request runs.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.BandAssociatedStatusCallback;
import com.tallavik.android.nabu.servers.BandAssociationStatusRequest;

public class BandAssociateStatusProcessor extends Processor {
    public BandAssociateStatusProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String bandId, BandAssociatedStatusCallback callback) {
        BandAssociationStatusRequest request =
                new BandAssociationStatusRequest(context, bandId, callback);
        queue.add(request);
    }
}
