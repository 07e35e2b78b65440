/*
 * Sends a PUT to the band URL for the given band id, sharing BandRequest's parsing and callbacks.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.tallavik.android.nabu.listeners.BandRequestCallback;

public class BandAssociateRequest extends BandRequest {

    public BandAssociateRequest(Context context, String bandId, final BandRequestCallback callback) {
        super(context, Method.PUT, bandId, callback);
    }
}
