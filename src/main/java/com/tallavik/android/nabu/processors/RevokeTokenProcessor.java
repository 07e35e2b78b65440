/*
 * Queues a RevokeTokenRequest for a refresh token. request forwards to processData, which builds
 * the request with the context and callback and adds it to the Volley queue from Processor. The
 * token is passed on unchecked.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.RevokeTokenRequestCallback;
import com.tallavik.android.nabu.servers.RevokeTokenRequest;

public class RevokeTokenProcessor extends Processor {
    public RevokeTokenProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String refresh_token, RevokeTokenRequestCallback callback) {
        processData(context, refresh_token, callback);
    }

    private void processData(Context context, String refresh_token, RevokeTokenRequestCallback callback) {
        RevokeTokenRequest request =
                new RevokeTokenRequest(context, refresh_token, callback);
        queue.add(request);
    }
}
