/*
 * Queues a PulseRequest that pairs one phone band id with an array of wear band ids, along with
 * the callback. request forwards to processData, which adds the request to Processor's Volley
 * queue. Nothing is checked, and the call returns once the request is queued.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.PulseRequestCallback;
import com.tallavik.android.nabu.servers.PulseRequest;

public class PulseProcessor extends Processor {

    public PulseProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String phone_bandId, String[] wear_bandId,
                        PulseRequestCallback callback) {
        processData(context, phone_bandId, wear_bandId, callback);
    }

    private void processData(Context context, String phone_bandId,
                             String[] wear_bandId, PulseRequestCallback callback) {
        PulseRequest request = new PulseRequest(context, phone_bandId, wear_bandId, callback);
        queue.add(request);
    }
}
