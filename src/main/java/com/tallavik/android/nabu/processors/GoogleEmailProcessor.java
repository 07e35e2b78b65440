package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.EmailCallback;
import com.tallavik.android.nabu.servers.GoogleEmailRequest;

public class GoogleEmailProcessor extends Processor {
    public GoogleEmailProcessor(Context context) {
        super(context);
    }
    public void request(Context context, String google_uuid, EmailCallback callback) {
        processToken(context, google_uuid, callback);
    }

    private void processToken(Context context, String google_uuid, EmailCallback callback) {
        GoogleEmailRequest request =
                new GoogleEmailRequest(context, google_uuid, callback);
        queue.add(request);

    }
}
