package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.TokenCallback;
import com.tallavik.android.nabu.servers.TokenRequest;

public class TokenProcessor extends Processor {
    public TokenProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String provider,
                        String googletoken,
                        TokenCallback callback) {

        processToken(context, provider, googletoken, callback);
    }

    private void processToken(Context context, String provider,
                              String googletoken,
                              TokenCallback callback) {
        TokenRequest req = new TokenRequest(context, provider, googletoken, callback);
        queue.add(req);
    }
}
