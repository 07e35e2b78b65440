package com.tallavik.android.nabu;

import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.services.BLEService;
import com.tallavik.android.nabu.xml.models.BandSettings;

/**
 * The settings screens' base: a BLE screen that hears no band events of its own and writes the band
 * settings the user changed to the current band, when that band is connected and authenticated.
 */
public abstract class BaseActivity extends BaseBLEActivity {

    @Override
    protected void onServiceConnectionSuccess() {
    }

    @Override
    public void onGattConnected(String macAddress) {
    }

    @Override
    public void onGattDisconnected(String macAddress) {
    }

    @Override
    public void onReadDataCompleted(Intent intent) {
    }

    @Override
    public void onWriteDataCompleted(Intent intent) {
    }

    @Override
    public void onAuthCompleted(Intent intent) {
    }

    @Override
    public void onAuthFailed(Intent intent) {
    }

    /** Writes the settings, the screen order, the gesture and (with sleep tracking on) the sleep window. */
    protected void saveSettings(Context context, BandSettings settings) {
        BLEService.saveSettings(context, mBluetoothLeService, settings);
    }

    /** Writes the screen order and (with sleep tracking on) the sleep window. */
    protected void saveCutomizeScreenSettings(Context context, BandSettings settings) {
        BLEService.saveCutomizeScreenSettings(context, mBluetoothLeService, settings);
    }
}
