/*
 * Runs a setup wizard that moves from power-on screens through a Bluetooth check, device search
 * and pairing of a band, then reads its manufacturer data and registers it with a server. Each
 * screen is a fragment placed in one container and calling back into this activity through
 * listener interfaces; fragments are found again by their canonical class name, which is used as
 * the tag. Pairing starts in pairDevice, which connects over BLE and arms a timeout.
 * onAuthCompleted then requests the first manufacturer value, and each non-empty manufacturer-data
 * read stores one value and requests the next, in a fixed order tracked by the is...Complete
 * flags. Once all six are read, associateServer calls the server and a background task fetches and
 * saves the band settings. Failure, timeout and cancel paths run through pairFailure, unPairDevice
 * and disociateServer and are coordinated by the isPairing, isAssociating and isCancelPairing
 * flags.
 */
package com.tallavik.android.nabu;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.tallavik.android.nabu.db.DatabaseHelper;
import com.tallavik.android.nabu.fragments.F_Bluetooth_Error;
import com.tallavik.android.nabu.fragments.F_Bluetooth_Search;
import com.tallavik.android.nabu.fragments.F_DeviceList;
import com.tallavik.android.nabu.fragments.F_Setup_NoLight;
import com.tallavik.android.nabu.fragments.F_Setup_PowerOn;
import com.tallavik.android.nabu.listeners.BandRequestCallback;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.processors.BandAssociateProcessor;
import com.tallavik.android.nabu.processors.BandDisociateProcessor;
import com.tallavik.android.nabu.utilities.AbsBle;
import com.tallavik.android.nabu.utilities.AbsBleFactory;
import com.tallavik.android.nabu.utilities.BLEHelperUtility;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.NabuBluetoothHelper;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.SettingData;
import com.tallavik.synapsesdk.SynapseSDK;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Hosts every setup fragment in R.id.baseLayout and implements all of their listener interfaces,
 * so each fragment reports its clicks and pairing events back here.
 */
public class ActivitySetup extends BaseBLEActivity implements
        F_Setup_PowerOn.F_Setup_PowerOnListener,
        F_Setup_NoLight.F_Setup_NoLight_Listener,
        F_Bluetooth_Error.F_Bluetooth_Error_Listener,
        F_Bluetooth_Search.F_Bluetooth_Search_Listener, F_DeviceList.F_DeviceList_Listener {
    protected static final String TAG = ActivitySetup.class.getSimpleName();
    LinearLayout baseLayout;
    Handler mHandler;
    /**
     * Band chosen in pairDevice; values read over BLE are copied into it and it is later saved and
     * upserted. It stays null until pairDevice runs, and unPairDevice reads its address without
     * checking for null.
     */
    Device pairedDevice = null;
    /**
     * True from pairDevice until success, failure, cancel or auth failure; the server-association
     * callback only continues while it is still true.
     */
    boolean isPairing = false;
    /**
     * True while the server association request and the settings task are in flight; cancel paths
     * check it to decide whether to navigate back now or leave that to the association callback.
     */
    boolean isAssociating = false;
    /**
     * Set when a cancel or auth failure happens during pairing; while true, onBackPressed ignores
     * back presses and a failed association request triggers dissociation instead of a failure
     * report.
     */
    boolean isCancelPairing = false;
    /**
     * Timeout in milliseconds, so 30000 gives pairing 30 seconds before timeoutTask runs.
     */
    private long pairingTimeout = 30000;
    /**
     * Posted by pairDevice and removed by onAuthCompleted, onAuthFailed and onStop; if it runs,
     * the pairing counts as failed and the band is unpaired.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.e("Pair Fail Task");
            pairFailure();
        }
    };
    /**
     * Read-progress flags, set one by one in the order device ID, SKU, serial number, firmware,
     * hardware, model number; onReadDataCompleted uses the first false flag to decide which value
     * an incoming read holds.
     */
    boolean isDeviceIdReadComplete = false;
    boolean isSKUReadComplete = false;
    boolean isSerialNoReadComplete = false;
    boolean isFWReadComplete = false;
    boolean isHWReadComplete = false;
    boolean isModelNumberReadCompleted=false;
    /**
     * Set once all six values are read, so later reads are ignored and associateServer runs only
     * once per pairing; pairDevice clears it.
     */
    boolean isAssociatingServer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_fragment_holder);
        // The handler is bound to the thread that runs onCreate, so timeoutTask runs there too and
        // may touch fragments.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        F_Setup_PowerOn firstFragment = new F_Setup_PowerOn();
        // The first screen gets the launching intent's extras; it is added without a back-stack
        // entry, so back from it goes to the default activity behaviour.
        firstFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().add(R.id.baseLayout, firstFragment).commit();
    }

    @Override
    public void onNoLightClick() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        F_Setup_NoLight newFragment = new F_Setup_NoLight();
        transaction.replace(R.id.baseLayout, newFragment);
        // The back-stack entry lets back return to the power-on screen.
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Returns true at once if the device is already bonded; otherwise it looks up a method named
     * createBond by reflection and returns its Boolean result. Any exception is printed and false
     * is returned, so the declared throws clause never triggers.
     */
    @SuppressLint("NewApi")
    private boolean createBond(BluetoothDevice btDevice)
            throws Exception {
        boolean returnValue = false;
        try {
            if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                returnValue = true;
            } else {
                Logger.e("Trying to pair bond", btDevice.getAddress());
                Method createBondMethod = btDevice.getClass().getMethod("createBond");
                returnValue = (Boolean) createBondMethod.invoke(btDevice);
                Logger.e("Pair Result Pending", btDevice.getAddress() + " " + returnValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    @Override
    public void onNextClick() {
        // Opens the search screen when Bluetooth works, otherwise the error screen.
        if (NabuBluetoothHelper.getNabuBluetoothHelper().isBluetoothWorking(this)) {
            F_Bluetooth_Search f = new F_Bluetooth_Search();
            Fragment ft = getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName());
            // An existing instance with the same tag is removed and one back-stack entry popped
            // first, so repeated clicks do not pile up copies of the screen.
            if (ft != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(ft);
                transaction.commit();
                getFragmentManager().popBackStack();
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.baseLayout, f, f.getClass().getCanonicalName());
            transaction.addToBackStack(null);
            transaction.commit();
            // Marks the new search fragment as needing a search. This is called after commit,
            // while the transaction may still be pending.
            f.setSearchNeeded(true);
        } else {
            Fragment f = new F_Bluetooth_Error();
            Fragment ft = getFragmentManager().findFragmentByTag(F_Bluetooth_Error.class.getCanonicalName());
            if (ft != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(ft);
                transaction.commit();
                getFragmentManager().popBackStack();
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.baseLayout, f, f.getClass().getCanonicalName());
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    protected void onStop() {
        try {
            // Removing the timeout on stop keeps pairFailure from running while the activity is
            // not in the foreground; the catch covers any exception here.
            mHandler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onBackClick() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onMultipleDeviceFound(List<Device> deviceList) {
        try {
            // The found list is handed over through AppSingleton, and the list fragment is created
            // by its newInstance factory.
            AppSingleton.getInstance().setAvailableDeviceList(deviceList);
            Fragment f = F_DeviceList.newInstance(true);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.baseLayout, f, f.getClass().getCanonicalName());
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceClick(Device d) {
        // The pop runs at once rather than queued, so the search fragment is back in place before
        // it is looked up by tag and told to pair; the cast result is used without a null check.
        getFragmentManager().popBackStackImmediate();
        F_Bluetooth_Search f=(F_Bluetooth_Search)getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName());
        f.pairBand(d);
    }

    @Override
    public void pairDevice(Device d) {
        // Works only when the BLE service is bound; otherwise nothing happens and no timeout is
        // armed.
        if (mBluetoothLeService != null) {
            isPairing=true;
            // Clearing every progress flag makes a retried pairing read all six values again
            // instead of resuming midway.
            isAssociatingServer = isDeviceIdReadComplete = isSKUReadComplete = isSerialNoReadComplete = isFWReadComplete = isHWReadComplete = isModelNumberReadCompleted = false;
            mBluetoothLeService.connect(d.macAddress);
            pairedDevice = d;
            // Removing before posting keeps at most one timeout pending; two calls 10 seconds
            // apart give a timeout 30 seconds after the second call.
            mHandler.removeCallbacks(timeoutTask);
            mHandler.postDelayed(timeoutTask, pairingTimeout);
        }
    }

    /**
     * Tells the search fragment that association has begun, then asks the server to associate the
     * band's device ID. On success a background task loads the band settings.
     */
    private void associateServer() {
        F_Bluetooth_Search f = (F_Bluetooth_Search) (getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName()));
        if (f != null) {
            f.associateBand();
        }
        isAssociating = true;
        if (pairedDevice != null) {
            Logger.e("Pair Success");
            BandAssociateProcessor processor = new BandAssociateProcessor(this);
            processor.request(this, pairedDevice.deviceId, new BandRequestCallback() {
                @Override
                public void onRequestSuccess(Boolean value) {
                    // Continues only if no cancel or failure cleared the flags while the request
                    // was out; otherwise the server association is undone.
                    if (isAssociating && isPairing) {
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Simple XML reads the settings in non-strict mode (the third
                                // argument false), so elements not mapped in BandSettings are
                                // tolerated.
                                Serializer serializer = new Persister();
                                try {
                                    Logger.e("Devices\\Nabu\\Settings",pairedDevice.deviceId);
                                    try {
                                        // Settings are looked up under a fixed folder with the
                                        // file name deviceId plus ".xml"; for example device ID
                                        // "X1" gives "X1.xml".
                                        SettingData settingdata = SynapseSDK.GetInstance().GetSetting("Devices\\Nabu\\Settings", pairedDevice.deviceId+".xml");
                                        BandSettings settings = serializer.read(BandSettings.class, settingdata.GetString(), false);
                                        pairedDevice.name = settings.BandName;
                                        DatabaseHelper db = DatabaseHelper.getInstance(ActivitySetup.this);
                                        db.save(settings);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    // Paired devices are loaded before the upsert, which then
                                    // stores this band with the values read over BLE.
                                    Utility.loadPairedDevices(getApplicationContext());
                                    Utility.upsertDevice(getApplicationContext(),pairedDevice);
                                    return true;
                                } catch (InvalidTokenException e) {
                                    Logger.e("InvalidTokenException",e.getMessage());
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    Logger.e("Exception in Save Setting",e.getMessage());
                                    e.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                if (result) {
                                    F_Bluetooth_Search f = (F_Bluetooth_Search) (getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName()));
                                    // The update-key status comes from the BLE object held for
                                    // this address; it stays false when the factory has no entry.
                                    AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(pairedDevice.macAddress);
                                    boolean updateStatus = false;
                                    if (device != null) {
                                        updateStatus = device.mUpdateKeyCompleted;
                                    }
                                    f.pairSuccess(pairedDevice, updateStatus);
                                    // On success the band becomes the current device and both
                                    // pairing flags are cleared, ending the pairing.
                                    AppSingleton.getInstance().currentDeviceID = pairedDevice.deviceId;
                                    isPairing = false;
                                    isAssociating = false;
                                } else {
                                    pairFailure();
                                }
                            }
                        }.execute();
                        Logger.e("BandAssociation Success");
                    } else {
                        disociateServer();
                    }
                }

                @Override
                public void onRequestFailed(String errorMessage) {
                    // If a cancel happened while the request was out, the association is undone
                    // instead of being reported as a failure.
                    if (isCancelPairing) {
                        disociateServer();
                    } else {
                        // Reports the failure to the search fragment and clears both flags;
                        // pairFailure then notifies the fragment and unpairs the band.
                        F_Bluetooth_Search f = (F_Bluetooth_Search) (getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName()));
                        if (f != null) {
                            f.pairFail();
                        }
                        isAssociating = false;
                        isPairing = false;
                        if (mBluetoothLeService == null) {
                            Logger.e("mBluetoothLeService is NULL");
                        } else {
                            pairFailure();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shared failure path for the timeout, a failed association request and a failed settings
     * task: notify the search fragment, clear both flags, then unpair if the BLE service is bound.
     */
    private void pairFailure() {
        F_Bluetooth_Search f = (F_Bluetooth_Search) (getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName()));
        if (f != null) {
            f.pairFail();
        }
        isAssociating = false;
        isPairing = false;
        if (mBluetoothLeService == null) {
            Logger.e("mBluetoothLeService is NULL");
        } else {
            unPairDevice();
        }
    }

    private void unPairDevice() {
        // Unpairs only when the BLE factory holds an object for the address; the device is then
        // also removed from AppSingleton.
        if ((mBluetoothLeService != null) && (AbsBleFactory.getAbsBleFactory().deviceList.containsKey(pairedDevice.macAddress))) {
            AbsBle ble = AbsBleFactory.getAbsBleFactory().deviceList.get(pairedDevice.macAddress);
            mBluetoothLeService.unPair(ble);
            AppSingleton.getInstance().removeDevice(this,pairedDevice);
        }
    }

    /**
     * Asks the server to dissociate the band. On either outcome it clears isCancelPairing before
     * calling onBackPressed, so that back is no longer ignored and leaves the current screen.
     */
    private void disociateServer() {
        if (pairedDevice != null) {
            BandDisociateProcessor processor = new BandDisociateProcessor(this);
            processor.request(this, pairedDevice.deviceId, new BandRequestCallback() {
                @Override
                public void onRequestSuccess(Boolean value) {
                    Logger.e("BandDisociate Success");
                    isCancelPairing = false;
                    onBackPressed();
                }

                @Override
                public void onRequestFailed(String errorMessage) {
                    Logger.e("BandDisociate Failed");
                    isCancelPairing = false;
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onPersonalizeClick() {
        Intent i = new Intent(this, ActivityPersonalize.class);
        startActivity(i);
        // Finishing removes setup from the task, so back from personalization does not return
        // here.
        finish();
    }

    @Override
    protected void onServiceConnectionSuccess() {

    }

    @Override
    public void onGattConnected(String macAddress) {

    }

    @Override
    public void onGattDisconnected(String macAddress) {
        // A disconnect is only logged; it does not end the pairing.
        Logger.e("Gatt Disconnect while pairing");
    }


    @Override
    public void onBackPressed() {
        // When the device list exists and is visible, the search fragment is told to search again
        // before going back. Without a list fragment, back during pairing cancels it, and back
        // while a cancel is pending is ignored until dissociation finishes.
        F_DeviceList fdl = (F_DeviceList) getFragmentManager().findFragmentByTag(F_DeviceList.class.getCanonicalName());
        if (fdl != null) {
            if (fdl.isVisible()) {
                F_Bluetooth_Search f = (F_Bluetooth_Search) getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName());
                f.setSearchNeeded(true);
                super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else {
            if (isPairing) {
                onCancelParing();
            } else {
                if (!isCancelPairing) {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onCancelParing() {
        // Clears isPairing first so a pending association success sees it as false and dissociates
        // instead of saving.
        isPairing = false;
        isCancelPairing = true;
        F_Bluetooth_Search f = (F_Bluetooth_Search) getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName());
        if (f != null) {
            f.cancelPairing();
        }
        unPairDevice();
        // During association, isCancelPairing stays true and the association callback dissociates
        // and navigates back. Otherwise the cancel is finished here and the activity goes back at
        // once.
        if (isAssociating) {
            isAssociating = false;
        } else {
            isCancelPairing = false;
            super.onBackPressed();
        }
    }

    @Override
    public void onAuthCompleted(Intent intent) {
        // Auth ends the timeout. The write sends the device ID request to the manufacturer
        // characteristic, the first of the six requests handled in onReadDataCompleted.
        mHandler.removeCallbacks(timeoutTask);
        Logger.e(TAG,"Auth & Update key Completed");
        String address = intent.getStringExtra(AbsBle.EXTRA_ADDRESS);
        AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(address);
        mBluetoothLeService.writeCharacteristic(device, device.manufacturerCharecteristic, NabuBluetoothHelper.getNabuBluetoothHelper().getWriteManufacturerDataDeviceId());
    }

    @Override
    public void onWriteDataCompleted(Intent intent) {
    }

    @Override
    public void onReadDataCompleted(Intent intent) {
        try {
            // After association has started, any further read is ignored.
            if(!isAssociatingServer) {
                UUID uuid;
                String address = intent.getStringExtra(AbsBle.EXTRA_ADDRESS);
                uuid = (UUID) intent.getSerializableExtra(AbsBle.EXTRA_CHARECTERISTIC);
                byte[] data = intent.getByteArrayExtra(AbsBle.EXTRA_DATA);
                AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(address);
                if (device != null) {
                    Logger.e("Setup-On Read Complete", uuid + ", " + address);
                    // Only non-empty manufacturer-data reads advance the chain; other reads skip
                    // to the completion check below.
                    if (uuid.equals(BLEHelperUtility.UUID_MANUFACTURER_DATA) && (data != null) && (data.length > 0)) {

                        if (!isDeviceIdReadComplete) {
                            // Trailing zero bytes are cut: 8 bytes whose last 3 are zero keep 5
                            // bytes, and a buffer of only zeros gives a zero-length array.
                            int i=data.length-1;
                            while(i>=0 && data[i]==0) {
                                Logger.d(TAG, "Cut of trailing zeroz");
                                --i;
                            }
                            byte[] output=new byte[i+1];
                            System.arraycopy(data, 0, output, 0, i+1);
                            // The string uses the platform default charset; the ID is also stored
                            // on pairedDevice for the server call and database.
                            device.deviceID = new String(output);
                            pairedDevice.deviceId = device.deviceID;
                            Logger.e(TAG,"Device ID " + device.deviceID);
                            isDeviceIdReadComplete = true;
                            mBluetoothLeService.writeCharacteristic(device, device.manufacturerCharecteristic, NabuBluetoothHelper.getNabuBluetoothHelper().getWriteManufacturerDataSKU());
                        } else if (!isSKUReadComplete) {
                            // Same trailing-zero trim as for the device ID, applied to the SKU.
                            int i=data.length-1;
                            while(i>=0 && data[i]==0) {
                                Logger.d(TAG, "Cut of trailing zeroz");
                                --i;
                            }
                            byte[] output=new byte[i+1];
                            System.arraycopy(data, 0, output, 0, i + 1);
                            device.sku = new String(output);
                            Logger.e(TAG,"SKU" + device.sku);
                            isSKUReadComplete = true;
                            pairedDevice.sku = device.sku;
                            mBluetoothLeService.writeCharacteristic(device, device.manufacturerCharecteristic, NabuBluetoothHelper.getNabuBluetoothHelper().getWriteManufacturerDataSerialNumber());
                        } else if (!isSerialNoReadComplete) {
                            // The serial number keeps at most the first 15 bytes: 20 bytes give
                            // 15, 12 bytes stay 12. Trailing zeros are not trimmed here.
                            int x = data.length;
                            if(x>15) {
                                byte[] op = new byte[15];
                                System.arraycopy(data, 0, op, 0, 15);
                                device.serialNumber = new String(op);
                            } else {
                                device.serialNumber = new String(data);
                            }
                            pairedDevice.serialNumber = device.serialNumber;
                            Logger.e(TAG,"Serial Number " +  device.serialNumber);
                            isSerialNoReadComplete = true;
                            mBluetoothLeService.writeCharacteristic(device, device.manufacturerCharecteristic, NabuBluetoothHelper.getNabuBluetoothHelper().getWriteManufacturerDataFirmwareVersion());
                        } else if (!isFWReadComplete) {
                            // If parsing fails the old version value stays, but the flag is still
                            // set so the chain moves on.
                            try {
                                device.version = Utility.getVersion(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pairedDevice.version = device.version;
                            isFWReadComplete = true;
                            Logger.e(TAG,"FW Version " + device.version);
                            mBluetoothLeService.writeCharacteristic(device, device.manufacturerCharecteristic, NabuBluetoothHelper.getNabuBluetoothHelper().getWriteManufacturerDataHardwareVersion());
                        } else if (!isHWReadComplete) {
                            Logger.e("Reading HWVersion");
                            try {
                                // Hardware version is parsed like firmware; a parse failure is
                                // printed and the chain still advances.
                                device.hwVersion = Utility.getVersion(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pairedDevice.hwVersion = device.hwVersion;
                            isHWReadComplete = true;
                            Logger.e(TAG,"HW Version " + device.hwVersion);
                            mBluetoothLeService.writeCharacteristic(device, device.manufacturerCharecteristic, NabuBluetoothHelper.getNabuBluetoothHelper().getWriteManufacturerDataModelNumber());
                        } else if (!isModelNumberReadCompleted) {
                            Logger.e("Reading Model number");
                            try {
                                device.modelNumber = Utility.getModelNumber(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pairedDevice.modelNumber = device.modelNumber;
                            isModelNumberReadCompleted = true;
                            Logger.e(TAG,"Model Number " + device.modelNumber);
                        }

                    }
                    // Association starts only while still pairing and after all six values are in;
                    // isAssociatingServer is set before the call so it cannot start twice.
                    if (isPairing) {
                        if (isSerialNoReadComplete && isFWReadComplete && isHWReadComplete && isSKUReadComplete && isDeviceIdReadComplete && isModelNumberReadCompleted) {
                            isAssociatingServer = true;
                            associateServer();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in this handler, such as a missing UUID extra, is printed and the read
            // is dropped.
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthFailed(Intent intent) {
        // Auth failure stops the timeout and acts only during pairing. isCancelPairing makes an
        // in-flight association callback dissociate; with no association it is cleared at once.
        // Unlike onCancelParing, it does not navigate back.
        mHandler.removeCallbacks(timeoutTask);
        if (isPairing) {
            isPairing = false;
            isCancelPairing = true;
            F_Bluetooth_Search f = (F_Bluetooth_Search) (getFragmentManager().findFragmentByTag(F_Bluetooth_Search.class.getCanonicalName()));
            if (f != null) {
                f.onAuthFailed();
            }
            try {
                unPairDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isAssociating) {
                isAssociating = false;
            } else {
                isCancelPairing = false;
            }
        }
    }

    @Override
    public void onDeviceListEmpty() {

    }
}
