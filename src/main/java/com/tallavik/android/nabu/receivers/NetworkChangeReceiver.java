/*
 * On a broadcast, it checks Utility.isNetworkConnected. If there is a connection and shared
 * preferences hold a non-empty string under HandshakeService.Hand_SHAKE_LIST, it starts
 * UploadPendingHandshakeService directly through context.startService.
 */
package com.tallavik.android.nabu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.services.HandshakeService;
import com.tallavik.android.nabu.services.UploadPendingHandshakeService;
import com.tallavik.android.nabu.utilities.Utility;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public NetworkChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = Utility.isNetworkConnected(context);
        if(isConnected)
        {
            String handShakeString=SharedPrefHelper.getStringData(context,HandshakeService.Hand_SHAKE_LIST);
            // A missing or empty stored list means nothing is pending, so no service is started.
            if(!TextUtils.isEmpty(handShakeString))
            {
                Intent startServiceIntent = new Intent(context,UploadPendingHandshakeService.class);
                context.startService(startServiceIntent);
            }
        }
    }
}
