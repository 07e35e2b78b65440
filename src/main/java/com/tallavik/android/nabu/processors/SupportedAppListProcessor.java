/*
 * Builds a SupportAppListRequest from the context and callback and adds it to the Volley queue
 * inherited from Processor. request only forwards to processData and returns before any response
 * arrives.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.SupportedAppListRequestCallback;
import com.tallavik.android.nabu.servers.SupportAppListRequest;

public class SupportedAppListProcessor extends Processor {
    public SupportedAppListProcessor(Context context) {
        super(context);
    }

    public void request(Context context, SupportedAppListRequestCallback callback) {
        processData(context, callback);
    }

    private void processData(Context context, SupportedAppListRequestCallback callback) {
        SupportAppListRequest request =
                new SupportAppListRequest(context, callback);
        queue.add(request);
    }
}
