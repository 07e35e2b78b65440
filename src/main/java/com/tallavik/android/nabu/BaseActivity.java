package com.tallavik.android.nabu;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.utilities.AbsBle;
import com.tallavik.android.nabu.utilities.AbsBleFactory;
import com.tallavik.android.nabu.utilities.NabuBluetoothHelper;
import com.tallavik.android.nabu.xml.models.BandSettings;

import java.util.ArrayList;
import java.util.List;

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
        writeSettings(context, settings, true);
    }

    /** Writes the screen order and (with sleep tracking on) the sleep window. */
    protected void saveCutomizeScreenSettings(Context context, BandSettings settings) {
        writeSettings(context, settings, false);
    }

    private void writeSettings(final Context context, final BandSettings settings, final boolean all) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Device dev = AppSingleton.getInstance().getCurrentDevice(context);
                AbsBle device = dev == null ? null : AbsBleFactory.getAbsBleFactory().deviceList.get(dev.macAddress);
                if (mBluetoothLeService == null || device == null || !device.mAuthCompleted)
                    return null;
                NabuBluetoothHelper helper = NabuBluetoothHelper.getNabuBluetoothHelper();
                List<byte[]> packets = new ArrayList<byte[]>();
                if (all) {
                    packets.add(helper.getWriteDataBandSetting(settings));
                    packets.add(helper.getWriteDataBandSettingScreenTimeOut(settings));
                }
                packets.add(helper.getWriteDataBandSettingSequenceUI(settings));
                if (all)
                    packets.add(helper.getWriteDataBandSettingGestureTurnOnScreen(settings));
                if (settings.Sleep == 1)
                    packets.add(helper.getWriteDataSleepTimeStartStop(settings));
                for (byte[] packet : packets)
                    mBluetoothLeService.writeCharacteristic(device, device.settingCharecteristic, packet);
                if (all)
                    mBluetoothLeService.startBLENotification(device.mBluetoothDeviceAddress);
                return null;
            }
        }.execute();
    }
}
