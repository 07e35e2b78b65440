/*
 * Queues a NabuAddSettingRequest that carries an app id and a list of SnsApplication entries,
 * along with the callback. request forwards to processToken, which builds the request and adds it
 * to the Volley queue from Processor. The list is passed on unchecked.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.tallavik.android.nabu.listeners.NabuAddSettingCallback;
import com.tallavik.android.nabu.models.SnsApplication;
import com.tallavik.android.nabu.servers.NabuAddSettingRequest;

import java.util.List;

public class NabuAddSettingProcessor extends Processor {
    public NabuAddSettingProcessor(Context context) {
        super(context);
    }

    public void request(Context context, String appId, List<SnsApplication> apps, NabuAddSettingCallback callback) {
        processToken(context, appId, apps, callback);
    }

    private void processToken(Context context, String appId, List<SnsApplication> apps, NabuAddSettingCallback callback) {
        NabuAddSettingRequest request = new NabuAddSettingRequest(context, appId, apps, callback);
        queue.add(request);
    }
}
