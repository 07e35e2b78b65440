package com.tallavik.android.nabu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.services.BLEService;
import com.tallavik.android.nabu.services.BluetoothLeService;
import com.tallavik.android.nabu.utilities.AbsBle;
import com.tallavik.android.nabu.utilities.AbsBleFactory;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.NabuBluetoothHelper;

/**
 * The screens' side of BLEService: binds BluetoothLeService, receives the band's broadcasts while
 * in the foreground, runs BLEService's auth steps and hands each event on to the subclass.
 */
public abstract class BaseBLEActivity extends Activity {
    protected static final String TAG = BaseBLEActivity.class.getSimpleName();

    protected BluetoothLeService mBluetoothLeService;

    protected abstract void onServiceConnectionSuccess();

    public abstract void onGattConnected(String macAddress);

    public abstract void onGattDisconnected(String macAddress);

    public abstract void onReadDataCompleted(Intent intent);

    public abstract void onWriteDataCompleted(Intent intent);

    public abstract void onAuthCompleted(Intent intent);

    public abstract void onAuthFailed(Intent intent);

    public void onServiceDiscovered(String macAddress) {
        BLEService.readChallenge(mBluetoothLeService, macAddress);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Logger.e(TAG, "Unable to initialize Bluetooth");
            } else {
                onServiceConnectionSuccess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(AbsBle.EXTRA_ADDRESS);
            if (AbsBle.ACTION_GATT_CONNECTED.equals(action)) {
                onGattConnected(address);
            } else if (AbsBle.ACTION_GATT_DISCONNECTED.equals(action)) {
                AppSingleton.getInstance().getConnectedDevice().remove(address);
                onGattDisconnected(address);
            } else if (AbsBle.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                onServiceDiscovered(address);
            } else if (AbsBle.ACTION_DATA_AVAILABLE.equals(action)) {
                BLEService.answerChallenge(BaseBLEActivity.this, mBluetoothLeService, intent);
                onReadDataCompleted(intent);
            } else if (AbsBle.ACTION_WRITE_COMPLETED.equals(action)) {
                if (!BLEService.sendUpdateKey(BaseBLEActivity.this, mBluetoothLeService, intent)) {
                    onAuthFailed(intent);
                }
                onWriteDataCompleted(intent);
            } else if (AbsBle.ACTION_AUTH_SUCCESS.equals(action)) {
                AppSingleton.getInstance().getConnectedDevice().add(address);
                onAuthCompleted(intent);
            } else if (AbsBle.ACTION_AUTH_FAILED.equals(action)) {
                onAuthFailed(intent);
            } else {
                Logger.i(TAG, "Gatt Notification Received" + address);
                BLEService.startHandshake(BaseBLEActivity.this, intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AbsBle.ACTION_GATT_CONNECTED);
        filter.addAction(AbsBle.ACTION_GATT_DISCONNECTED);
        filter.addAction(AbsBle.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(AbsBle.ACTION_DATA_AVAILABLE);
        filter.addAction(AbsBle.ACTION_WRITE_COMPLETED);
        filter.addAction(AbsBle.ACTION_AUTH_SUCCESS);
        filter.addAction(AbsBle.ACTION_AUTH_FAILED);
        filter.addAction(AbsBle.ACTION_NOTIFICATION_RECEIVED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AbsBleFactory.getAbsBleFactory().isActivityRunning = true;
    }

    @Override
    protected void onPause() {
        AbsBleFactory.getAbsBleFactory().isActivityRunning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    protected void setBandName(String name) {
        Device current = AppSingleton.getInstance().getCurrentDevice(this);
        AbsBle device = current == null ? null : AbsBleFactory.getAbsBleFactory().deviceList.get(current.macAddress);
        if (mBluetoothLeService != null && device != null && device.mAuthCompleted) {
            mBluetoothLeService.writeCharacteristic(device, device.settingCharecteristic,
                    NabuBluetoothHelper.getNabuBluetoothHelper().getWriteDataBandName(name));
        }
    }
}
