/*
 * Queues a HandShakeRequest that pairs a phone band id with a wear band id, along with the
 * callback. request forwards to processData, which builds the request and adds it to the Volley
 * queue from Processor. Neither id is checked before queuing.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.HandShakeRequestCallback;
import com.tallavik.android.nabu.servers.HandShakeRequest;

public class HandShakeProcessor extends Processor {

    public HandShakeProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String phone_bandId, String wear_bandId,
                        HandShakeRequestCallback callback) {
        processData(context, phone_bandId, wear_bandId, callback);
    }

    private void processData(Context context, String phone_bandId,
                             String wear_bandId, HandShakeRequestCallback callback) {
        HandShakeRequest request =
                new HandShakeRequest(context, phone_bandId, wear_bandId, callback);
        queue.add(request);
    }
}
