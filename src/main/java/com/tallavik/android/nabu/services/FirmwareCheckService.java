/*
 * Started service that asks a FirmwareChecker whether the current device's firmware is the latest,
 * and records the answer in that Device's isLatestVersion field. onStartCommand looks up the
 * current device. If there is none, or its sku is empty, it stops at once; otherwise it starts the
 * check. Each of the three callback outcomes stops the service.
 */
package com.tallavik.android.nabu.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.servers.FirmwareChecker;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.xml.models.Module;

import java.util.Locale;

public class FirmwareCheckService extends Service {
    public static int counter = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e(Locale.getDefault().getDisplayLanguage());
        Logger.e(Locale.getDefault().toString());
        // Captured by the anonymous callback below, which writes the check result back onto this
        // object.
        Device currentDevice = AppSingleton.getInstance().getCurrentDevice(FirmwareCheckService.this);
        if (currentDevice != null && !TextUtils.isEmpty(currentDevice.sku)) {
            FirmwareChecker fc = new FirmwareChecker(FirmwareCheckService.this,new FirmwareChecker.FirmwareCheckCallback() {
                @Override
                public void onNewfirmwareAvailable(Module info) {
                    currentDevice.isLatestVersion = false;
                    stopSelf();
                }

                @Override
                public void onCurrentLatestVersion(Module info) {
                    currentDevice.isLatestVersion = true;
                    stopSelf();
                }

                @Override
                public void onCheckUpdateError(String error) {
                    stopSelf();
                }
            }, AppSingleton.getInstance().getCurrentDevice(FirmwareCheckService.this).version);
            fc.checkFirmware(currentDevice);
        } else {
            stopSelf();
        }
        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent. That does not matter here, since onStartCommand never reads the intent.
        return START_STICKY;
    }
}
