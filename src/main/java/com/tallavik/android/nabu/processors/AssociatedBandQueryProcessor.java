/*
 * Builds an AssociatedBandQueryRequest from the context and callback and adds it to the Volley
 * queue set up by Processor. The method returns before the request runs.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.AssociatedBandQueryCallback;
import com.tallavik.android.nabu.servers.AssociatedBandQueryRequest;

public class AssociatedBandQueryProcessor extends Processor {
    public AssociatedBandQueryProcessor(Context context) {
        super(context);
    }

    public void request(Context context, AssociatedBandQueryCallback callback) {
        AssociatedBandQueryRequest request =
                new AssociatedBandQueryRequest(context, callback);
        queue.add(request);
    }
}
