/*
 * Sends a DELETE to the band URL for the given band id, sharing BandRequest's parsing and
 * callbacks.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.tallavik.android.nabu.listeners.BandRequestCallback;

public class BandDisociateRequest extends BandRequest {

    public BandDisociateRequest(Context context, String bandId, BandRequestCallback callback) {
        super(context, Method.DELETE, bandId, callback);
    }
}
