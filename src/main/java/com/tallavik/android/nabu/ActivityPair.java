/*
 * Lists the device's bonded Bluetooth devices after checking that BLE and Bluetooth are supported.
 * It asks the user to turn Bluetooth on when it is off. A bond-state receiver, registered in
 * onCreate and removed in onDestroy, rebuilds the list whenever a pairing attempt ends. onResume
 * either starts the enable request or fills the list, and onPause clears the cached set of bonded
 * devices.
 */
package com.tallavik.android.nabu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.android.nabu.utilities.NabuBluetoothHelper;

import java.util.HashSet;
import java.util.Set;

public class ActivityPair extends BaseActivity implements View.OnClickListener {
    Button button;
    TextView tvScan;
    private BluetoothAdapter bluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    LinearLayout llAvailableDevice;
    LinearLayout llPairedDevice;
    LayoutInflater inflater;
    private static final long SCAN_PERIOD = 2000; // 2 seconds
    final Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_pair);
        tvScan = (TextView)findViewById(R.id.tvScan);
        tvScan.setOnClickListener(this);
        llAvailableDevice = (LinearLayout)findViewById(R.id.llAvailableDevice);
        llPairedDevice = (LinearLayout)findViewById(R.id.llPairedDevice);
        super.onCreate(savedInstanceState);
        inflater = getLayoutInflater();
        IntentFilter pairingIntent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mBlueToothPairReceiver, pairingIntent);
        prepareBLE();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBlueToothPairReceiver);
        super.onDestroy();
    }

    /**
     * Finishes the screen when BLE or Bluetooth is not supported. bluetoothAdapter is assigned
     * only when BLE is supported.
     */
    private void prepareBLE(){
        NabuBluetoothHelper h = NabuBluetoothHelper.getNabuBluetoothHelper();
        boolean ble_supported = h.isBLESupported(getApplicationContext());

        if(!ble_supported){
            Toast.makeText(this,R.string.ble_not_supported,Toast.LENGTH_SHORT).show();
            finish();
        }else{
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            //check whether bluetooth is supported
            boolean bluemooth_supported = h.isBluetoothWorking(this);

            if(!bluemooth_supported){
                Toast.makeText(this,R.string.error_bluetooth_not_supported,Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When Bluetooth is off, the list is not built here; a cancelled enable request finishes
        // the screen in onActivityResult.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            setupPairedBleDevices();
        }
    }

    /**
     * Copies the adapter's bonded set into a new HashSet, so clearing it in onPause leaves the
     * adapter's set untouched. It removes the old rows first, so repeated calls do not duplicate
     * entries.
     */
    private void setupPairedBleDevices() {

        runOnUiThread(new Runnable() {
            public void run() {
                if (null != bluetoothAdapter) {
                    bondedDevices = new HashSet<BluetoothDevice>(bluetoothAdapter.getBondedDevices());

                    if (null != bondedDevices) {
                        llPairedDevice.removeAllViews();
                        for (BluetoothDevice device : bondedDevices) {
                            View v = inflater.inflate(R.layout.cell_available_device,null);
                            TextView tvDeviceName = (TextView) v.findViewById(R.id.tvDeviceName);
                            tvDeviceName.setText(device.getName());
                            llPairedDevice.addView(v);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                //Bluetooth not enabled.
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The set is rebuilt from the adapter on the next resume or bond change.
        if (null != bondedDevices) {
            bondedDevices.clear();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvScan:
                break;
        }
    }

    Set<BluetoothDevice> bondedDevices = null;

    /***
     * Receiver that listens to pairing events on bluetooth device
     */
    private BroadcastReceiver mBlueToothPairReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                // Only transitions out of BOND_BONDING refresh the list: BONDED when pairing
                // succeeded and NONE when it failed. Both can change the bonded set.
                if(prevBondState == BluetoothDevice.BOND_BONDING){
                    switch (bondState) {
                        case BluetoothDevice.BOND_BONDING:
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            setupPairedBleDevices();
                            break;
                        case BluetoothDevice.BOND_NONE:
                            setupPairedBleDevices();
                            break;
                    }
                }
            }
        }
    };
}
