/*
 * Queues a TokenRefreshRequest for an app id and refresh token. request forwards to processToken,
 * which builds the request with the context and callback and adds it to the Volley queue from
 * Processor. The call returns before any response arrives.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.TokenRefreshCallback;
import com.tallavik.android.nabu.servers.TokenRefreshRequest;

public class TokenRefreshProcessor extends Processor {
    public TokenRefreshProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String appId, String refreshToken, TokenRefreshCallback callback) {
        processToken(context, appId, refreshToken, callback);
    }

    private void processToken(Context context, String appId, String refreshToken, TokenRefreshCallback callback) {
        TokenRefreshRequest req = new TokenRefreshRequest(context, appId, refreshToken, callback);
        queue.add(req);
    }
}
