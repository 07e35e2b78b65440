/*
 * Wraps a Facebook token and the callback in a FacebookEmailRequest and adds it to the Volley
 * queue from Processor. request forwards to processToken and returns before any response arrives.
 * The token is not checked here.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.EmailCallback;
import com.tallavik.android.nabu.servers.FacebookEmailRequest;

public class FacebookEmailProcessor extends Processor {
    public FacebookEmailProcessor(Context context) {
        super(context);
    }
    public void request(Context context, String fb_token, EmailCallback callback) {
        processToken(context, fb_token, callback);
    }

    private void processToken(Context context, String fb_token, EmailCallback callback) {
        FacebookEmailRequest request =
                new FacebookEmailRequest(context, fb_token, callback);
        queue.add(request);

    }
}
