/*
 * Queues a TokenRequest built from a uuid, a token and the callback. request forwards to
 * processToken, which creates the request and adds it to the Volley queue from Processor. Neither
 * value is checked, and the call returns at once.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.TokenCallback;
import com.tallavik.android.nabu.servers.TokenRequest;

public class TokenProcessor extends Processor {
    public TokenProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String uuid,
                        String token,
                        TokenCallback callback) {

        processToken(context, uuid, token, callback);
    }

    private void processToken(Context context, String uuid,
                              String token,
                              TokenCallback callback) {
        TokenRequest req = new TokenRequest(context, uuid, token, callback);
        queue.add(req);
    }
}
