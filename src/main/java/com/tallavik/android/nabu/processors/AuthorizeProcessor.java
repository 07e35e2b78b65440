/*
 * Queues an AuthorizeRequest that carries the refresh token, client id and scope along with the
 * callback. authorize only forwards to processToken, which builds the request and adds it to the
 * Volley queue from Processor. No argument is checked here, and Volley sends the request on its
 * own threads.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.AuthorizeRequestCallback;
import com.tallavik.android.nabu.servers.AuthorizeRequest;

public class AuthorizeProcessor extends Processor {
    public AuthorizeProcessor(Context context) {
        super(context);
    }

    public void authorize(Context context, String refreshToken,
                          String clientId, String scope, AuthorizeRequestCallback callback) {

        processToken(context, refreshToken, clientId, scope, callback);
    }

    private void processToken(Context context, String refreshToken,
                              String clientId, String scope, AuthorizeRequestCallback callback) {
        AuthorizeRequest req = new AuthorizeRequest(context, refreshToken, clientId, scope, callback);
        queue.add(req);
    }
}
