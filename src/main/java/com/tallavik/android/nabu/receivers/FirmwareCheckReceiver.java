/*
 * Logs a marker line at error level, then starts FirmwareCheckService through ServiceHelper on
 * every broadcast, with no conditions and without reading the intent.
 */
package com.tallavik.android.nabu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.services.FirmwareCheckService;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.ServiceHelper;

public class FirmwareCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.e("Start service------------------------");
        ServiceHelper.getServiceHelper().startService(context, FirmwareCheckService.class);
    }
}
