/*
 * Starts BLEService and NabuUploadService on each broadcast, but only when AppSingleton returns a
 * non-null, non-empty paired-device list; with no paired devices, nothing is started.
 */
package com.tallavik.android.nabu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.services.BLEService;
import com.tallavik.android.nabu.services.NabuUploadService;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.ServiceHelper;

public class AlarmReceiver extends BroadcastReceiver {

    Handler handler=new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.e("Start service------------------------");
        // The null check has to come first so that size() is never called on null; the list is
        // fetched twice, once for each check.
        if (AppSingleton.getInstance().getPairedDeviceList(context) != null && AppSingleton
                .getInstance().getPairedDeviceList(context).size() > 0) {
            ServiceHelper.getServiceHelper().startService(context, BLEService.class);
            ServiceHelper.getServiceHelper().startService(context, NabuUploadService.class);
        }
    }
}
