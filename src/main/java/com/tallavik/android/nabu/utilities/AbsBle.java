/*
 * Keeps one GATT client connection to a single device address and turns the Android Bluetooth
 * callbacks into broadcasts scoped to this app's package. The constructor resolves the adapter,
 * and connect() opens the GATT client with mGattCallback. When the link comes up, that callback
 * starts service discovery, caches the discovered services and characteristics in public fields,
 * and subscribes to the auth and setting characteristics. Later reads, writes and notifications
 * arrive through the same callback. It updates the public session flags, saves fitness and sleep
 * payloads per device id, and keeps the last fitness record time in shared preferences so it can
 * ask the device for records after a gap. A failed GATT step or a failed auth closes the
 * connection and removes the address from AbsBleFactory.
 */
package com.tallavik.android.nabu.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One instance serves one device address. Its public fields are shared state: the GATT callback
 * writes them, and connection-state changes clear the session flags.
 */
public class AbsBle {

    /**
     * Every broadcast sent by this class is limited to the app's package and carries
     * EXTRA_ADDRESS, so receivers that handle several devices can tell which one it came from.
     */
    public static final String ACTION_GATT_CONNECTED = "com.tallavik.nabu.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.tallavik.nabu.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.tallavik.nabu.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.tallavik.nabu.ACTION_DATA_AVAILABLE";
    public static final String ACTION_WRITE_COMPLETED = "com.tallavik.nabu.ACTION_WRITE_COMPLETED";
    public static final String ACTION_AUTH_SUCCESS = "com.tallavik.nabu.ACTION_AUTH_SUCCESS";
    public static final String ACTION_AUTH_FAILED = "com.tallavik.nabu.ACTION_AUTH_FAILED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "com.tallavik.nabu.ACTION_NOTIFICATION_RECEIVED";

    /**
     * In broadcastUpdate, EXTRA_DATA and EXTRA_READ_TYPE are added only when the characteristic
     * value is non-empty, and EXTRA_STATUS is left out when -1 is passed. Receivers must allow for
     * these extras to be absent.
     */
    public static final String EXTRA_DATA = "com.tallavik.nabu.EXTRA_DATA";
    public static final String EXTRA_READ_TYPE = "com.tallavik.nabu.EXTRA_READ_TYPE";
    public static final String EXTRA_CHARECTERISTIC = "com.tallavik.nabu.EXTRA_CHARECTERISTIC";
    public static final String EXTRA_STATUS = "com.tallavik.nabu.EXTRA_STATUS";
    public static final String EXTRA_ADDRESS = "com.tallavik.nabu.EXTRA_ADDRESS";

    /**
     * Tags added under EXTRA_READ_TYPE: CHALLENGE for successful reads of the auth characteristic,
     * AUTH for notifications from it, and OTHER for every other read or notification.
     */
    public static final int READ_TYPE_AUTH = 3;
    public static final int READ_TYPE_OTHER = 2;
    public static final int READ_TYPE_CHALLENGE = 1;
    /**
     * Only connect() sets STATE_CONNECTING. A new GATT client is opened only from
     * STATE_DISCONNECTED, so a pending attempt is not duplicated.
     */
    protected static final int STATE_DISCONNECTED = 0;
    protected static final int STATE_CONNECTING = 1;
    protected static final int STATE_CONNECTED = 2;
    protected static final int WRITE = 1;
    protected static final int NOTIFY = 2;
    private static final int READ = 0;
    protected static final String TAG = AbsBle.class.getSimpleName();
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothGatt mBluetoothGatt;
    /**
     * onServicesDiscovered fills these in. They stay null when the device does not expose the
     * matching service or characteristic, and nothing here clears them on disconnect.
     */
    public BluetoothGattService nabuService = null;
    public BluetoothGattService manufacturerService = null;
    public BluetoothGattCharacteristic authCharecteristic = null;
    public BluetoothGattCharacteristic settingCharecteristic = null;
    public BluetoothGattCharacteristic fitnessCharecteristic = null;
    public BluetoothGattCharacteristic sleepCharecteristic = null;
    public BluetoothGattCharacteristic notificationCharecteristic = null;
    public BluetoothGattCharacteristic manufacturerCharecteristic = null;
    public String deviceID = "";
    public String serialNumber = "";
    public String modelNumber = "";
    public String version = "";
    public String hwVersion = "";
    public String sku = "";
    /**
     * Set in onDescriptorWrite when the subscription descriptor write for that characteristic
     * succeeds. Both are cleared by any failed descriptor write and by a disconnect.
     */
    public boolean isFitnessEnabled = false;
    public boolean isSleepEnabled = false;
    protected int mConnectionState = STATE_DISCONNECTED;
    public boolean mConnected = false;
    /**
     * Becomes true only when an auth notification reports success while isUserKey is set. It is
     * cleared on connect, on disconnect, on auth failure, and whenever a read, write or subscribe
     * is refused.
     */
    public boolean mAuthCompleted = false;
    public boolean mUpdateKeyCompleted = false;
    /**
     * Derived from the start of the auth value, both on successful reads and on 20-byte auth
     * writes.
     */
    public boolean isUserKey = false;
    public boolean ioCompleted = false;
    public String mBluetoothDeviceAddress;
    private Context mContext;
    Handler mHandler;

    /**
     * Expects at least five bytes in the order two-digit year, month from 1, day, hour and minute,
     * and returns a GMT time with seconds set to zero. The year goes through "yy" parsing, which
     * puts the two digits into the century window SimpleDateFormat uses, and is then formatted
     * back with "yyyy" to get the full year. Calendar months start at zero, so a month byte of 1
     * becomes January. A short or null array throws, and the caller catches that.
     */
    private long getDateInMillis(byte[] data) throws ParseException {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat sdf1 = new SimpleDateFormat("yy", Locale.UK);
        Date date = sdf1.parse(Byte.toString(data[0]));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.UK);
        calendar.set(Calendar.YEAR, Integer.parseInt(sdf.format(date)));

        calendar.set(Calendar.MONTH, data[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, data[2]);
        calendar.set(Calendar.HOUR_OF_DAY, data[3]);
        calendar.set(Calendar.MINUTE, data[4]);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    long diffInMillis = -1;
    long startTime = -1;

    /**
     * Saves a decoded fitness or sleep payload to a per-device file. The file key is the deviceId
     * of the matching paired device. Any exception is logged and swallowed, so the notification is
     * still broadcast afterwards.
     */
    private void saveData(Context context, BluetoothGattCharacteristic charecteristic) {
        try {
            Utility.writeLog(context,"Saving Started " + Utility.convertToHex(charecteristic.getValue()));
            // The probe Device holds only the MAC address. If no paired entry matches it, the
            // probe itself goes on to the deviceId check below.
            Device device = new Device();
            device.macAddress = mBluetoothDeviceAddress;
            Utility.loadPairedDevices(context);
            if (AppSingleton.getInstance().getPairedDeviceList(context).contains(device)) {
                int index = AppSingleton.getInstance().getPairedDeviceList(context).indexOf(device);
                device = AppSingleton.getInstance().getPairedDeviceList(context).get(index);
            }
            if (device == null) {
                Logger.e(TAG,"Save Data, Device is null");
                Utility.writeLog(context,"Save Data, Device is null");
                return;
            }
            // Without a device id there is no file key, so nothing is saved for this payload.
            if (TextUtils.isEmpty(device.deviceId)) {
                Logger.e(TAG,"Save Data, Device id is empty");
                Utility.writeLog(context,"Save Data,  Device id is empty");
                return;
            }
            // Both checks compare with equals against the cached characteristic fields. If
            // discovery did not find a characteristic, its field is null and that branch never
            // runs.
            if (charecteristic.equals(sleepCharecteristic)) {
                // The helper may return null, and then only a log line is written and no file is
                // saved.
                byte[] data = NabuBluetoothHelper.getNabuBluetoothHelper().getSleepData(context, true, charecteristic.getValue());
                Utility.writeLog(context,"Saving Data - Sleep" + Utility.convertToHex(charecteristic.getValue()));
                if (data != null) {
                    Logger.e("Sleep Data", Utility.getString(data));
                    BLEHelperUtility.getInstance().saveFile(mContext, "file_sleep", device.deviceId, data);
                } else {
                    Logger.e("Sleep Data", "Sleep data is not verified.");
                }
            }
            if (charecteristic.equals(fitnessCharecteristic)) {
                byte[] value = charecteristic.getValue();
                byte[] data = NabuBluetoothHelper.getNabuBluetoothHelper().getFitnessData(context, true, value);
                Utility.writeLog(context,"Saving Data - Fitness" + Utility.convertToHex(value));
                if (data != null) {
                    Logger.e("Fitness Data", Utility.getString(data));
                    BLEHelperUtility.getInstance().saveFile(mContext, "file_fitness", device.deviceId, data);
                } else {
                    Logger.e("Fitness Data", "Fitness data is not verified.");
                }
            }
        } catch (Exception e) {
            Utility.writeLog(context,"Save Data Failed");
            Logger.e(TAG,"save data failed");
            e.printStackTrace();
        }
    }

    /**
     * Short form used for connection and discovery events. It carries only the action and the
     * device address.
     */
    private void broadcastUpdate(final String action,
                                 BluetoothGatt gatt) {
        final Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
        mContext.sendBroadcast(intent);
    }

    /**
     * The dataType argument goes into no extra. readType is attached only together with a
     * non-empty value.
     */
    private void broadcastUpdate(final String action,
                                 BluetoothGatt gatt,
                                 final BluetoothGattCharacteristic characteristic, int dataType, int readType, int status) {
        final Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
        intent.putExtra(EXTRA_CHARECTERISTIC, characteristic.getUuid());
        if (status != -1) {
            intent.putExtra(EXTRA_STATUS, status);
        }
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, data);
            intent.putExtra(EXTRA_READ_TYPE, readType);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * connect() passes this single callback object to connectGatt. Every handler reaches the outer
     * instance's fields and context directly.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Maximum allowed gap between consecutive fitness records (6 minutes)
        int offset = 6 * 60 * 1000;

        // The status argument is ignored, and only newState decides what happens. Other states,
        // such as connecting or disconnecting, do nothing.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                // A new link has to authenticate again, so any earlier auth result is dropped
                // before the connected broadcast goes out.
                mAuthCompleted = false;
                intentAction = ACTION_GATT_CONNECTED;
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction, gatt);
                Logger.e(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                if (mBluetoothGatt != null) {
                    boolean isDiscoverSuccess = mBluetoothGatt.discoverServices();
                    Logger.e(TAG, "Attempting to start service discovery:" + isDiscoverSuccess);
                    if (!isDiscoverSuccess) {
                        // If discovery cannot even be started, the connection is torn down at
                        // once, because nothing else would go on to find the characteristics.
                        onGattCommandFailed();
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clears every per-session flag so that the next connection has to subscribe and
                // authenticate again. The GATT object and the cached characteristics are kept.
                mConnected = false;
                mAuthCompleted = false;
                isUserKey = false;
                mUpdateKeyCompleted = false;
                isFitnessEnabled = false;
                isSleepEnabled = false;
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                Logger.e(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction, gatt);
            }
        }

        // Tears down the link in order: disconnect, then close, which nulls mBluetoothGatt, then
        // drop this address from AbsBleFactory. Both disconnect and close sleep, so this blocks
        // the callback thread for about 300 ms.
        private void onGattCommandFailed() {
            disconnect();
            close();
            AbsBleFactory.getAbsBleFactory().removeDevice(mBluetoothDeviceAddress);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The manufacturer service is looked up here, but it is used only when the main
                // service is present. getSupportedCharecteristics returns null for a null service,
                // so a missing manufacturer service leaves only manufacturerCharecteristic null.
                nabuService = getSupportedGattService(BLEHelperUtility.UUID_NABU_SERVICE);
                manufacturerService = getSupportedGattService(BLEHelperUtility.UUID_MANUFACTURER);
                if (nabuService != null) {
                    authCharecteristic = getSupportedCharecteristics(nabuService, BLEHelperUtility.UUID_AUTH);
                    notificationCharecteristic = getSupportedCharecteristics(nabuService, BLEHelperUtility.UUID_NOTIFICATION);

                    fitnessCharecteristic = getSupportedCharecteristics(nabuService, BLEHelperUtility.UUID_FITNESS);
                    sleepCharecteristic = getSupportedCharecteristics(nabuService, BLEHelperUtility.UUID_SLEEP);
                    settingCharecteristic = getSupportedCharecteristics(nabuService, BLEHelperUtility.UUID_SETTING);
                    manufacturerCharecteristic = getSupportedCharecteristics(manufacturerService, BLEHelperUtility.UUID_MANUFACTURER_DATA);

                    // Only auth and setting are subscribed here; fitness and sleep are not. The
                    // services-discovered broadcast goes out only when the main service exists,
                    // and a missing main service causes no teardown either.
                    setCharacteristicNotification(authCharecteristic, true);
                    setCharacteristicNotification(settingCharecteristic, true);
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt);
                }
            } else {
                Logger.e(TAG, "onServicesDiscovered received: status " + status);
                onGattCommandFailed();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String data = Utility.getString(characteristic.getValue());
                Logger.e("Data_Got", characteristic.getUuid() + " " + data);
                // On a read, only the auth characteristic gets a type other than READ_TYPE_OTHER.
                int readType = READ_TYPE_OTHER;
                if (characteristic.getUuid().equals(BLEHelperUtility.UUID_AUTH)) {
                    readType = READ_TYPE_CHALLENGE;
                    // An "AA" prefix sets the user-key flag, a "55" prefix clears it, and any
                    // other prefix leaves it as it was.
                    if (data.startsWith("AA")) {
                        isUserKey = true;
                    } else if (data.startsWith("55")) {
                        isUserKey = false;
                    }
                    // An auth value equal to "B00300" stops here, so no data broadcast is sent for
                    // it.
                    if (data.equals("B00300")) {
                        return;
                    }
                }
                // Built inline rather than through broadcastUpdate so that EXTRA_STATUS is always
                // included on reads.
                final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.setPackage(mContext.getPackageName());
                intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
                intent.putExtra(EXTRA_CHARECTERISTIC, characteristic.getUuid());
                intent.putExtra(EXTRA_STATUS, status);
                byte[] values = characteristic.getValue();
                if (values != null && values.length > 0) {
                    intent.putExtra(EXTRA_DATA, values);
                    intent.putExtra(EXTRA_READ_TYPE, readType);
                }
                mContext.sendBroadcast(intent);
            } else {
                Logger.e(TAG, "onCharacteristicRead: status " + status);
                // Any failed read ends the whole session, and the failure is not broadcast.
                onGattCommandFailed();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String data = Utility.getString(characteristic.getValue());
                Logger.e("Data_Written", characteristic.getUuid() + " " + data);

                if (characteristic.getUuid().equals(BLEHelperUtility.UUID_AUTH)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Only a 20-byte auth write sets mUpdateKeyCompleted. The same write also
                        // sets isUserKey when its value starts with "AA".
                        if (characteristic.getValue().length == 20) {
                            if (data.startsWith("AA")) {
                                isUserKey = true;
                            }
                            mUpdateKeyCompleted = true;
                        }
                    } else {
                        mAuthCompleted = false;
                        broadcastUpdate(ACTION_AUTH_FAILED, gatt, characteristic, NOTIFY, READ_TYPE_AUTH, -1);
                    }
                }
                // A write to the manufacturer data characteristic is followed by a read, so the
                // reply arrives as ACTION_DATA_AVAILABLE through onCharacteristicRead.
                if (characteristic.getUuid().equals(BLEHelperUtility.UUID_MANUFACTURER_DATA)) {
                    readCharacteristic(characteristic);
                }
                // Sent for every successful write. readType -1 only matters if the value is
                // non-empty, and status here is GATT_SUCCESS.
                broadcastUpdate(ACTION_WRITE_COMPLETED, gatt, characteristic, WRITE, -1, status);

            } else {
                Logger.e(TAG, "onCharacteristicWrite: status " + status);
                onGattCommandFailed();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (characteristic != null) {
                byte[] value = characteristic.getValue();
                // Tracks gaps between fitness records through the "OLD_TIME" preference, where a
                // negative stored value counts as no previous record. For example, if OLD_TIME is
                // T and a record arrives at T+10 min, the diff of 600000 ms is more than offset
                // (360000 ms). A query for T+6 min is then written and OLD_TIME becomes T+6 min,
                // not the new record time. At a gap of 6 minutes or less, OLD_TIME becomes the
                // record time.
                if(characteristic.getUuid().equals(BLEHelperUtility.UUID_FITNESS)) {
                    try {
                        byte[] data = NabuBluetoothHelper.getNabuBluetoothHelper().getFitnessData(mContext, true, value);
                        long diff;
                        long fiTime = getDateInMillis(data);
                        Logger.e("Fitness Time", Long.toString(fiTime));
                        long oldTime = SharedPrefHelper.getLongData(mContext, "OLD_TIME");
                        Logger.e("old Time", Long.toString(oldTime));
                        if (oldTime < 0) {
                            SharedPrefHelper.deleteData(mContext, "OLD_TIME");
                            SharedPrefHelper.saveData(mContext, "OLD_TIME", fiTime);
                            Logger.e("First time - oldTime saved with new time " + fiTime);
                        } else {
                            diff = fiTime - oldTime;
                            if (diff > offset) {
                                Logger.e("Potential missing data time = " + fiTime + " old time = " + oldTime);
                                // writeCharacteristic sleeps about 400 ms in total, and this runs
                                // on the callback thread before the notification is saved or
                                // broadcast.
                                writeCharacteristic(settingCharecteristic, NabuBluetoothHelper.getNabuBluetoothHelper().getQueryWrongData(oldTime + offset));
                                Logger.e("saving new old time = " + oldTime + offset);
                                SharedPrefHelper.saveData(mContext, "OLD_TIME", oldTime + offset);
                            } else {
                                Logger.e("oldTime updated with new time " + fiTime);
                                SharedPrefHelper.saveData(mContext, "OLD_TIME", fiTime);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.e("Data_Notification", characteristic.getUuid() + " " + Utility.getString(value));
                int readType = READ_TYPE_OTHER;
                // Here the match is by UUID, while saveData matches the cached characteristic
                // objects.
                if (characteristic.getUuid().equals(BLEHelperUtility.UUID_FITNESS) || characteristic.getUuid().equals(BLEHelperUtility.UUID_SLEEP)) {
                    saveData(mContext, characteristic);
                }
                if (characteristic.getUuid().equals(BLEHelperUtility.UUID_AUTH)) {
                    readType = READ_TYPE_AUTH;
                    byte[] valueBytes = characteristic.getValue();
                    // Only 3-byte auth notifications are decoded. The third byte is taken as a
                    // signed int result code.
                    if (valueBytes.length == 3) {
                        int valueReceived = valueBytes[2];
                        switch (valueReceived) {
                            case 0:
                                // GOT AUTH SUCCESS
                                if (isUserKey) {
                                    mAuthCompleted = true;
                                    broadcastUpdate(ACTION_AUTH_SUCCESS, gatt, characteristic, NOTIFY, READ_TYPE_AUTH, -1);
                                }
                                break;
                            case 1: //Auth Failed
                                mAuthCompleted = false;
                                // The teardown runs before the failure broadcast. That still
                                // works, because broadcastUpdate reads the address from the gatt
                                // parameter and not from mBluetoothGatt, which close() has set to
                                // null.
                                onGattCommandFailed();
                                broadcastUpdate(ACTION_AUTH_FAILED, gatt, characteristic, NOTIFY, READ_TYPE_AUTH, -1);
                                break;
                            case 2: //Auth Error
                                mAuthCompleted = false;
                                onGattCommandFailed();
                                broadcastUpdate(ACTION_AUTH_FAILED, gatt, characteristic, NOTIFY, READ_TYPE_AUTH, -1);
                                break;
                            default: //Unknown Error
                                mAuthCompleted = false;
                                onGattCommandFailed();
                                broadcastUpdate(ACTION_AUTH_FAILED, gatt, characteristic, NOTIFY, READ_TYPE_AUTH, -1);
                                break;
                        }
                    }
                }
                // Every non-null notification is rebroadcast, including auth notifications that
                // were already reported as success or failure.
                broadcastUpdate(ACTION_NOTIFICATION_RECEIVED, gatt, characteristic, NOTIFY, readType, -1);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.e("Data_Descriptor_Write", Utility.getString(descriptor.getValue()));
            // The flags are matched by the descriptor's parent characteristic. A failed write on
            // any descriptor clears both flags, whichever characteristic it belonged to.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().getUuid().equals(BLEHelperUtility.UUID_FITNESS)) {
                    isFitnessEnabled = true;
                }
                if (descriptor.getCharacteristic().getUuid().equals(BLEHelperUtility.UUID_SLEEP)) {
                    isSleepEnabled = true;
                }
            } else {
                isFitnessEnabled = false;
                isSleepEnabled = false;
            }
        }
    };

    /**
     * Does not connect. If the system gives no BluetoothManager, mBluetoothAdapter stays null, and
     * then connect() and every GATT operation return early.
     */
    public AbsBle(Context context, String address) {

        mContext = context;
        mBluetoothDeviceAddress = address;

        mHandler = new Handler(Looper.getMainLooper());

        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
    }

    /**
     * Connects to mBluetoothDeviceAddress, the address set in the constructor. It returns true in
     * three cases: when already connected and authenticated, when a new attempt starts, and when
     * the state is connecting or connected without auth, in which case it does nothing. It returns
     * false only when the adapter or address is missing or no device is returned.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || mBluetoothDeviceAddress == null) {
            Logger.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter
                .getRemoteDevice(mBluetoothDeviceAddress);
        if (device == null) {
            Logger.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        if (mConnectionState == STATE_CONNECTED && mConnected && mAuthCompleted) {
            Logger.e(TAG, "Already Connected Device " + mBluetoothDeviceAddress);
            return true;
        }

        if (mConnectionState == STATE_DISCONNECTED) {
            // With autoConnect set to true, the stack waits for the device to become available
            // instead of failing fast. The result comes later through onConnectionStateChange.
            mBluetoothGatt = device.connectGatt(mContext, true, mGattCallback);
            Logger.e(TAG, "Trying to create a new connection.");
            mConnectionState = STATE_CONNECTING;
        }
        return true;
    }

    /**
     * The disconnect is asynchronous. The flags are reset only when onConnectionStateChange later
     * reports STATE_DISCONNECTED.
     */
    public void disconnect() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Releases the GATT client, and afterwards the read, write and subscribe methods return early
     * because mBluetoothGatt is null. mConnectionState is not changed here, so connect() opens a
     * new client only after the state reads STATE_DISCONNECTED.
     */
    public void close() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBluetoothGatt = null;
        }
    }

    /**
     * Returns null, not an empty list, when there is no GATT client. Before discovery finishes,
     * the list holds whatever the GATT client currently reports.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }

        return mBluetoothGatt.getServices();
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getService(uuid);
    }

    public List<BluetoothGattCharacteristic> getSupportedCharecteristics(BluetoothGattService mGattCharacteristics) {

        if (mGattCharacteristics == null) {
            return null;
        }
        return mGattCharacteristics.getCharacteristics();
    }

    /**
     * Returns null when the service or the UUID is null, or when the service has no characteristic
     * with that UUID.
     */
    public BluetoothGattCharacteristic getSupportedCharecteristics(BluetoothGattService mGattCharacteristics, UUID uuid) {

        if (mGattCharacteristics == null) {
            return null;
        }
        if (uuid == null) {
            return null;
        }

        return mGattCharacteristics.getCharacteristic(uuid);
    }

    /**
     * The read is asynchronous, and its value arrives in onCharacteristicRead. When not connected
     * or given a null characteristic, it clears mConnected and mAuthCompleted and sends no
     * broadcast.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.e(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (mConnectionState == STATE_CONNECTED && characteristic != null) {
            if (mBluetoothGatt != null) mBluetoothGatt.readCharacteristic(characteristic);
        } else {
            mConnected = false;
            mAuthCompleted = false;
            Logger.e("Read Value Failed");
        }
    }

    /**
     * Sleeps 200 ms before and after the write, so consecutive calls on one thread are at least
     * 400 ms apart. The write is sent only in STATE_CONNECTED with non-null data, and its result
     * comes back in onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.d("Writing to band", Utility.getString(data));

        characteristic.setValue(data);

        if (mConnectionState == STATE_CONNECTED && characteristic != null && data != null) {
            if (mBluetoothGatt != null) mBluetoothGatt.writeCharacteristic(characteristic);
        } else {
            mConnected = false;
            mAuthCompleted = false;
            Logger.e("Data Write Value Failed");
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * First routes changes for the characteristic to this client locally. If that succeeds, it
     * writes the subscription descriptor, and that result arrives in onDescriptorWrite.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Logger.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (mConnectionState == STATE_CONNECTED && characteristic != null) {
            boolean status = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            Logger.e("Data_Notification Enabled", characteristic.getUuid().toString() + " " + status);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (status) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLEHelperUtility.UUID_DESCRIPTOR);
                if (enabled) {
                    // Enabling writes the indication value, not the notification value, so the
                    // device must support indications for the subscription to take effect.
                    // Indications still arrive through onCharacteristicChanged.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                status = mBluetoothGatt.writeDescriptor(descriptor);
                Logger.e("Data_DESCRIPTOR ENABLED", descriptor.getUuid().toString() + " " + status);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            mConnected = false;
            mAuthCompleted = false;
            Logger.e("Set Charecteristic Notification Failed");
        }
    }

    /**
     * Returns null when there is no GATT client, for example after close().
     */
    public BluetoothDevice getDevice() {
        BluetoothDevice device = null;
        if (mBluetoothGatt != null) {
            device = mBluetoothGatt.getDevice();
        }
        return device;
    }

    /**
     * Returns the device address given to the constructor.
     */
    @Override
    public String toString() {
        return mBluetoothDeviceAddress;
    }
}
