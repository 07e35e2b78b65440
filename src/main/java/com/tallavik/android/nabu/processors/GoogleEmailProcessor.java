/*
 * Wraps a Google token and the callback in a GoogleEmailRequest and adds it to the Volley queue
 * from Processor. request forwards to processToken and returns before any response arrives. The
 * token is not checked here.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.EmailCallback;
import com.tallavik.android.nabu.servers.GoogleEmailRequest;

public class GoogleEmailProcessor extends Processor {
    public GoogleEmailProcessor(Context context) {
        super(context);
    }
    public void request(Context context, String google_token, EmailCallback callback) {
        processToken(context, google_token, callback);
    }

    private void processToken(Context context, String google_token, EmailCallback callback) {
        GoogleEmailRequest request =
                new GoogleEmailRequest(context, google_token, callback);
        queue.add(request);

    }
}
