/*
 * Runs as a started Android service that keeps the paired bands connected over BLE, authenticates
 * them, and forwards phone notifications to them. onCreate binds BluetoothLeService and registers
 * two receivers: one for GATT events and one for the adapter's power state. Each start command
 * reloads the paired devices, applies control extras, queues a notification, may schedule connects
 * and starts a sender thread. GATT broadcasts drive authentication in order: service discovery
 * reads a challenge, the read answers it, the write completion sends the update key, and auth
 * success writes the time and settings and flushes the queue. Notifications are split into 20-byte
 * packets written with fixed pauses.
 */
package com.tallavik.android.nabu.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.models.NabuNotification;
import com.tallavik.android.nabu.utilities.AbsBle;
import com.tallavik.android.nabu.utilities.AbsBleFactory;
import com.tallavik.android.nabu.utilities.BLEHelperUtility;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.NabuBluetoothHelper;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;

public class BLEService extends Service {
    protected static final String TAG = BLEService.class.getSimpleName();
    public static final String EXTRA_NOTIFICAITON_ICON = "EXTRA_NOTIFICAITON_ICON";
    public static final String EXTRA_NOTIFICAITON = "EXTRA_NOTIFICAITON";
    public static final String EXTRA_NOTIFICAITON_ICON_RES_URL = "EXTRA_NOTIFICAITON_ICON_RES_URL";
    /**
     * Paired devices, reloaded on every start command; used only to decide whether there is
     * anything to connect to and send to.
     */
    List<Device> devices;
    /**
     * Set while a connect round is pending and cleared by a delayed runnable 60 seconds later, so
     * start commands within that window do not schedule connects again.
     */
    boolean mTryConnecting = false;
    /**
     * Tracks whether mServiceConnection is bound, so unbindService is called only once; unbinding
     * a connection that is not bound throws.
     */
    boolean isServiceBinded = false;
    /**
     * Main-looper handler, created in onStartCommand before any code that posts to it;
     * connectToBLE and the 60-second reset both post here.
     */
    Handler handler = null;

    /**
     * Pending notifications, filled by onStartCommand on the main thread and drained by the
     * sendMessage runnable on SendMessage threads. As a priority queue it has no comparator, so
     * its head is the least element by NabuNotification's natural ordering, not necessarily the
     * oldest.
     */
    Queue<NabuNotification> queue = new PriorityBlockingQueue<>();
    /**
     * True only between a successful BluetoothLeService initialize and the next service
     * disconnect.
     */
    boolean mConnectedToService = false;
    /**
     * Keeps a second sendMessage run from draining the queue while one is already writing; set and
     * cleared inside the runnable.
     */
    private boolean isRunning = false;

    /**
     * Returns no binder: the service is only started, so a bindService caller gets a null IBinder
     * and cannot call it directly.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Every path returns START_STICKY, so the system may recreate the service after killing it and
     * call this with a null intent; that is why intent is null-checked before extras are read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e(TAG, "On StartCommand BLE Service");
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        try {
            Utility.loadPairedDevices(getApplicationContext());
            devices = AppSingleton.getInstance()
                    .getPairedDeviceList(this);
            if (intent != null) {
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // BROADCAST toggles the GATT receiver. The BS_REG preference records
                        // whether that receiver is registered, so a request that matches the
                        // current state does nothing and register or unregister is never doubled.
                        if (bundle.containsKey("BROADCAST")) {
                            // then its register / unregister;
                            boolean enableBroadcast = bundle.getBoolean("BROADCAST");
                            if (enableBroadcast) {
                                // register receiver
                                Logger.e("registering gatt");
                                if (!SharedPrefHelper.getBooleanData(getApplicationContext(), "BS_REG")) {
                                    registerBS();
                                }
                            } else {
                                // unregister
                                Logger.e("unregistering gatt");
                                if (SharedPrefHelper.getBooleanData(getApplicationContext(), "BS_REG")) {
                                    unregisterBS();

                                }
                            }
                        } else if (bundle.containsKey("STOP_SERVICE")) {
                            stopSelf();
                            Logger.e("Stop Service Called");
                            return START_STICKY;
                        }
                    }
                } catch (Exception e) {
                    Logger.e("register / Unregister Receiver failed");
                    e.printStackTrace();
                }
                // With no paired device, the notification is dropped and no connect or send is
                // attempted.
                if (devices != null && devices.size() > 0) {
                    NabuNotification notification = intent
                            .getParcelableExtra(EXTRA_NOTIFICAITON);
                    if (notification != null) {
                        Logger.e(TAG, "Trying to add to Queue - " + queue.size());
                        // Caps the backlog: when five or more items are waiting, the head is
                        // discarded before the new item is added, so a band that stays unreachable
                        // does not pile up notifications.
                        if (queue.size() >= 5) {
                            queue.poll();
                        }
                        queue.add(notification);
                        Logger.e(TAG, "Added to Queue Success");
                    }
                    Logger.e(TAG, "Queue Size "
                            + queue.size());
                    // A connect round schedules a connect, 3 seconds out, for each non-null paired
                    // device. While an activity is in the foreground, only devices other than the
                    // current one are connected here, and none at all if there is no current
                    // device.
                    if (!mTryConnecting) {
                        mTryConnecting = true;
                        for (final Device device : devices) {
                            if (device != null) {
                                Logger.e("Starting Ble"
                                        + device.macAddress);
                                if (AbsBleFactory.getAbsBleFactory().isActivityRunning) {
                                    if (AppSingleton.getInstance().getCurrentDevice(this) != null && !TextUtils.equals(AppSingleton.getInstance().getCurrentDevice(this).macAddress, device.macAddress))
                                        connectToBLE(device);
                                } else {
                                    connectToBLE(device);
                                }
                            }
                        }
                        // Re-arms the connect round after 60 000 ms; until then, further start
                        // commands only queue and send.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mTryConnecting = false;

                            }
                        }, 60000);
                    }
                    // A sender thread is started on every command that has paired devices, even
                    // when nothing was queued; the runnable's own checks decide whether anything
                    // is written.
                    new SendMessage(sendMessage)
                            .start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Thread that waits 500 ms and then runs the given runnable at one step below normal priority.
     * It keeps the blocking writes and sleeps of sendMessage off the main thread.
     */
    public class SendMessage extends Thread {

        Runnable runnable;

        public SendMessage(Runnable runnable) {
            super();
            setPriority(Thread.NORM_PRIORITY - 1);

            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runnable.run();
        }
    }

    /**
     * Drains the queue to every authenticated band. It is synchronized on the runnable itself and
     * guarded by isRunning, so overlapping SendMessage threads do not send the same item twice.
     * Nothing happens until BluetoothLeService is bound.
     */
    Runnable sendMessage = new Runnable() {

        @Override
        public synchronized void run() {
            if (!isRunning && mBluetoothLeService != null) {
                HashMap<String, AbsBle> list = AbsBleFactory.getAbsBleFactory().deviceList;
                if (list != null && list.size() > 0) {
                    isRunning = true;
                    boolean isConnected = false;
                    // Sending starts only when at least one band is both connected and
                    // authenticated; otherwise items stay queued for a later trigger, such as
                    // onAuthSuccess.
                    for (String address : list.keySet()) {
                        AbsBle device = list.get(address);
                        if (device.mConnected && device.mAuthCompleted) {
                            isConnected = true;
                        }
                    }
                    if (isConnected) {
                        // Each item is peeked, written to every band whose auth is completed, then
                        // removed, followed by 200 ms. With two bands and three items, that is six
                        // sendMessage calls, each ending in its own 200 ms pause.
                        while (!queue.isEmpty()) {
                            NabuNotification item = queue.peek();
                            for (String address : list.keySet()) {
                                AbsBle device = list.get(address);
                                if (device != null && device.mAuthCompleted) {
                                    sendMessage(device, item);
                                }
                            }
                            queue.remove(item);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Cleared on both branches so the next sender thread can run.
                    isRunning = false;
                } else {
                    isRunning = false;
                }
            }
        }
    };
    /**
     * Follows the adapter's power state: it unbinds BluetoothLeService as Bluetooth turns off,
     * binds again once it is on, and empties the connected-address set once it is fully off.
     */
    private final BroadcastReceiver mBluetoothAdapterChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (isServiceBinded) {
                            unbindService(mServiceConnection);
                            isServiceBinded = false;
                        }

                        break;
                    case BluetoothAdapter.STATE_ON:
                        Intent gattServiceIntent = new Intent(BLEService.this,
                                BluetoothLeService.class);
                        // Rebinding leads to onServiceConnected, which initializes
                        // BluetoothLeService and reconnects every paired band.
                        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                        isServiceBinded = true;
                        Logger.e("Bind service to activity again.");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        AppSingleton.getInstance().getConnectedDevice().clear();
                        break;
                }
            }
        }
    };
    /**
     * Bound BluetoothLeService: null until onServiceConnected, and null again after a service
     * disconnect or onDestroy.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Registers mGattUpdateReceiver as not exported. On Android 13 and later this uses the
     * RECEIVER_NOT_EXPORTED flag; on older releases senders must hold the package's
     * DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION. BS_REG is then set so later BROADCAST toggles know
     * the receiver is live.
     */
    private void registerBS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        SharedPrefHelper.saveData(getApplicationContext(), "BS_REG", true);
    }

    /**
     * BS_REG is deleted before unregistering, so even if unregisterReceiver throws, a later
     * BROADCAST=true request registers the receiver again.
     */
    private void unregisterBS() {
        SharedPrefHelper.deleteData(getApplicationContext(), "BS_REG");
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Runs once per service instance, before the first onStartCommand. It binds
     * BluetoothLeService, registers the GATT receiver without checking BS_REG, and starts
     * listening for adapter state changes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.e(TAG, "On Create BLE Service");
        try {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            // register receiver
            registerBS();
            isServiceBinded = true;
            registerReceiver(mBluetoothAdapterChangeReceiver, new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridges the asynchronous bind: once BluetoothLeService is connected and initialized, every
     * paired band is connected; on disconnect the shared device table and the service reference
     * are dropped.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // initialize must succeed before any connect. On failure, the service reference is
            // kept, but no band is connected and mConnectedToService stays false.
            if (!mBluetoothLeService.initialize()) {
                Logger.e(TAG, "Unable to initialize Bluetooth");
            } else {
                Logger.e(TAG, "Service Connection Connected");
                mConnectedToService = true;
                if (mBluetoothLeService != null) {
                    Utility.loadPairedDevices(getApplicationContext());
                    List<Device> devices = AppSingleton.getInstance()
                            .getPairedDeviceList(BLEService.this);
                    // Connects every paired band immediately, without connectToBLE's 3-second
                    // delay. Each connect is wrapped on its own, so one failing address does not
                    // stop the rest.
                    for (final Device d : devices) {
                        try {
                            mBluetoothLeService.connect(d.macAddress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the factory's device table, so sendMessage and the auth steps find no device
            // entry afterward.
            AbsBleFactory.getAbsBleFactory().deviceList.clear();
            Logger.e(TAG, "Service Connection Disconnected");
            mConnectedToService = false;
            mBluetoothLeService = null;
        }
    };


    /**
     * Drives authentication while no activity is in the foreground. Each GATT broadcast is routed
     * by action to a handler; while an activity is running, events are only logged here. Events
     * are also dropped when no current device is set.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(AbsBle.EXTRA_ADDRESS);
            Logger.i("address", address);
            if (AbsBleFactory.getAbsBleFactory().isActivityRunning) {
                Logger.e("Activity in foreground");
            } else {
                Utility.loadPairedDevices(context);
                if (AppSingleton.getInstance().getCurrentDevice(BLEService.this) == null) {
                    Logger.e("Current Device is null");
                    return;
                }
                // Chain order: services discovered leads to the challenge read, the read result to
                // the answer, the write completion to the update key, and auth success to setup.
                if (AbsBle.ACTION_GATT_CONNECTED.equals(action)) {
                    Logger.e(TAG, "Gett Connected" + address);
                    onGattConnected(address);
                } else if (AbsBle.ACTION_GATT_DISCONNECTED
                        .equals(action)) {
                    Logger.e(TAG, "Gett disconnect" + address);
                    // The address leaves the connected set before the disconnect hook runs.
                    AppSingleton.getInstance().getConnectedDevice()
                            .remove(address);
                    onGattDisconnected(address);
                } else if (AbsBle.ACTION_GATT_SERVICES_DISCOVERED
                        .equals(action)) {
                    Logger.i(TAG, "Gatt Service Discovered" + address);
                    onServiceDiscovered(address);
                } else if (AbsBle.ACTION_DATA_AVAILABLE
                        .equals(action)) {
                    Logger.e(TAG, "Gatt Read Complete" + address);
                    onReadDataCompleted(intent);
                } else if (AbsBle.ACTION_WRITE_COMPLETED
                        .equals(action)) {
                    Logger.i(TAG, "Gatt Write Complete" + address);
                    onWriteDataCompleted(intent);
                } else if (AbsBle.ACTION_NOTIFICATION_RECEIVED
                        .equals(action)) {
                    Logger.i(TAG, "Gatt Notification Received" + address);
                    startHandshake(BLEService.this, intent);
                } else if (AbsBle.ACTION_AUTH_FAILED.equals(action)) {
                    Logger.i(TAG, "Auth Failed " + address);
                    onAuthFailed(intent);
                } else if (AbsBle.ACTION_AUTH_SUCCESS.equals(action)) {
                    Logger.i(TAG, "Auth Success " + address);
                    onAuthSuccess(intent);
                }
            }
        }
    };

    /**
     * Posts the connect 3 seconds out on the main handler and checks the service only when it
     * runs, because bindService completes asynchronously and the service may still be null when a
     * start command arrives right after onCreate.
     */
    private void connectToBLE(final Device device) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mBluetoothLeService != null)
                    mBluetoothLeService.connect(device.macAddress);
            }
        }, 3000);
    }

    /**
     * Hook with no behavior here; the GATT receiver calls it after a connect event.
     */
    public void onGattConnected(String macAddress) {

    }

    public void onGattDisconnected(String macAddress) {
    }

    /**
     * A write completion that sendUpdateKey reports as a failed auth write is passed to
     * onAuthFailed.
     */
    public void onWriteDataCompleted(Intent intent) {
        if (!sendUpdateKey(this, mBluetoothLeService, intent)) {
            onAuthFailed(intent);
        }
    }

    // Auth steps, shared with BaseBLEActivity: the update key after the default-key answer,
    // the challenge read after discovery, and the answer to the challenge.
    public static boolean sendUpdateKey(Context context, BluetoothLeService mBluetoothLeService, Intent intent) {
        // Returns false only when a write to the auth characteristic completes with a non-success
        // status. Any other characteristic, an unknown or disconnected device, or a success
        // returns true.
        String address = intent.getStringExtra(AbsBle.EXTRA_ADDRESS);
        int status = intent.getIntExtra(AbsBle.EXTRA_STATUS, -1);
        UUID uuid = (UUID) intent
                .getSerializableExtra(AbsBle.EXTRA_CHARECTERISTIC);
        AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(address);
        if (device != null && device.mConnected) {
            if (uuid.equals(BLEHelperUtility.UUID_AUTH)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // After a successful auth write with the default key, the band receives the
                    // update key built from stored data, and only once: mUpdateKeyCompleted
                    // prevents a repeat, and without a stored login token nothing is written. With
                    // a user key, no further write happens here.
                    if (!device.isUserKey) {
                        Logger.e(TAG, "Default Auth Completed");
                        String token = SharedPrefHelper.getStringData(context,
                                "UUID");
                        if (!TextUtils.isEmpty(token)) {
                            if (!device.mUpdateKeyCompleted)
                                mBluetoothLeService
                                        .writeCharacteristic(
                                                device,
                                                device.authCharecteristic,
                                                NabuBluetoothHelper
                                                        .getNabuBluetoothHelper()
                                                        .getWriteUpdateKey(context));
                        } else {
                            Logger.e("Login first to start using ble service");
                        }
                    }
                } else {
                    Logger.e("Auth Failed");

                    return false;
                }
            }

        }
        return true;
    }

    public void onServiceDiscovered(String macAddress) {
        readChallenge(mBluetoothLeService, macAddress);
    }

    public static void readChallenge(BluetoothLeService mBluetoothLeService, String macAddress) {
        // Starts authentication by reading the auth characteristic. The value comes back as
        // ACTION_DATA_AVAILABLE and reaches answerChallenge. Unknown or disconnected addresses are
        // ignored.
        AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(macAddress);
        if (device != null && device.mConnected) {
            mBluetoothLeService.readCharacteristic(device,
                    device.authCharecteristic);
        }
    }

    public void onReadDataCompleted(Intent intent) {
        answerChallenge(this, mBluetoothLeService, intent);
    }

    public static void answerChallenge(Context context, BluetoothLeService mBluetoothLeService, Intent intent) {
        // Only reads tagged READ_TYPE_CHALLENGE are answered; other read types and null data fall
        // through. The reply is computed from the challenge bytes by BLEHelperUtility and written
        // back to the auth characteristic, but only when a login token is stored.
        String address = intent.getStringExtra(AbsBle.EXTRA_ADDRESS);
        UUID uuid = (UUID) intent
                .getSerializableExtra(AbsBle.EXTRA_CHARECTERISTIC);
        int readType = intent.getIntExtra(AbsBle.EXTRA_READ_TYPE,
                AbsBle.READ_TYPE_OTHER);
        byte[] value = intent.getByteArrayExtra(AbsBle.EXTRA_DATA);
        AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(address);
        if (device != null && device.mConnected) {
            if (value != null) {
                switch (readType) {
                    // authentication challenge read
                    case AbsBle.READ_TYPE_CHALLENGE:
                        String token = SharedPrefHelper.getStringData(context,
                                "UUID");
                        try {
                            if (!TextUtils.isEmpty(token))
                                mBluetoothLeService.writeCharacteristic(
                                        device,
                                        device.authCharecteristic,
                                        BLEHelperUtility.getInstance()
                                                .getBleAuthenticationData(context,
                                                        value));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    // The band shook hands with another band: a settings notification of the handshake command (7), then its state.
    public static void startHandshake(Context context, Intent intent) {
        // Needs at least two bytes: the command in value[0] and the state in value[1]. For
        // example, a settings notification of 7, 1 from a paired band starts HandshakeService with
        // that band's address, its deviceId and state 1. An address not in the paired list starts
        // nothing.
        String address = intent.getStringExtra(AbsBle.EXTRA_ADDRESS);
        byte[] value = intent.getByteArrayExtra(AbsBle.EXTRA_DATA);
        if (BLEHelperUtility.UUID_SETTING.equals(intent.getSerializableExtra(AbsBle.EXTRA_CHARECTERISTIC))
                && value != null && value.length > 1 && value[0] == 7) {
            for (Device d : AppSingleton.getInstance().getPairedDeviceList(context)) {
                if (d.macAddress.equals(address)) {
                    context.startService(new Intent(context, HandshakeService.class)
                            .putExtra(HandshakeService.BAND_MAC_ADDRESS_HANDSHAKE, address)
                            .putExtra(HandshakeService.BAND_ID_HANDSHAKE, d.deviceId)
                            .putExtra(HandshakeService.HANDSHAKE_STATE, value[1]));
                }
            }
        }
    }

    /**
     * Hook with no behavior here; as a protected method, a subclass can override it.
     */
    protected synchronized void onAuthFailed(Intent intent) {
    }

    /**
     * Finishes setup for a band that passed auth. It writes the current time to the settings
     * characteristic, starts notifications, starts a sender thread to flush the queue, pushes the
     * stored band settings, and records the address as connected. Any exception, such as the
     * address missing from the device table, skips the remaining steps, including recording the
     * address.
     */
    protected synchronized void onAuthSuccess(Intent intent) {
        AbsBle device = null;
        try {
            String address = intent
                    .getStringExtra(AbsBle.EXTRA_ADDRESS);
            device = AbsBleFactory.getAbsBleFactory().deviceList.get(address);
            mBluetoothLeService.writeCharacteristic(device,
                    device.settingCharecteristic, NabuBluetoothHelper
                            .getNabuBluetoothHelper()
                            .getWriteDataCurrentTime());
            mBluetoothLeService.startBLENotification(address);
            new SendMessage(sendMessage).start();
            BandSettings currentBandSetting = Utility.loadBandSetting(getApplicationContext());
            if (currentBandSetting != null) {
                saveSettings(getApplicationContext(), mBluetoothLeService, currentBandSetting);
                saveCutomizeScreenSettings(getApplicationContext(), mBluetoothLeService, currentBandSetting);
            }
            AppSingleton.getInstance().getConnectedDevice()
                    .add(address);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches on notification type; types other than TPT and LOCAL are skipped without a write.
     * The 200 ms pause follows every call, whether or not anything was sent.
     */
    private synchronized void sendMessage(AbsBle device, NabuNotification notification) {
        switch (notification.type) {
            case NabuNotification.TYPE_TPT:
                sendTPTMessage(device, notification);
                break;
            case NabuNotification.TYPE_LOCAL:
                sendLocalMessage(device, notification);
                break;

            default:
                break;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    byte[] ellipsize = new byte[]{(byte) 226, (byte) 128, (byte) 166};

    /**
     * Subscribes to exactly the eight actions that mGattUpdateReceiver dispatches on, so a newly
     * handled action needs an entry here too.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AbsBle.ACTION_GATT_CONNECTED);
        intentFilter.addAction(AbsBle.ACTION_GATT_DISCONNECTED);
        intentFilter
                .addAction(AbsBle.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(AbsBle.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(AbsBle.ACTION_WRITE_COMPLETED);
        intentFilter.addAction(AbsBle.ACTION_AUTH_FAILED);
        intentFilter.addAction(AbsBle.ACTION_AUTH_SUCCESS);
        intentFilter.addAction(AbsBle.ACTION_NOTIFICATION_RECEIVED);
        return intentFilter;
    }

    /**
     * unregisterBS has its own try because unregisterReceiver throws for a receiver that is not
     * registered. The unbind and the adapter-receiver cleanup must still run after that.
     */
    @Override
    public void onDestroy() {
        try {
            try {
                // remove receiver
                unregisterBS();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            Logger.e(TAG, "On Destroy BLE Service");
            if (isServiceBinded) {
                unbindService(mServiceConnection);
                isServiceBinded = false;
            }
            unregisterReceiver(mBluetoothAdapterChangeReceiver);
            mBluetoothLeService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Sends a built-in icon header, then the text. The header is 1, 4, 0 and the low byte of the
     * icon id, so iconResID 300 is sent as 300 & 0xff = 44; only ids 0 to 255 arrive unchanged.
     */
    private synchronized void sendLocalMessage(AbsBle device, NabuNotification notification) {
        // send built-in icon id
        Logger.e("Send message", "Sending Local message");
        byte[] header = new byte[]{1, 4, 0,
                (byte) (notification.iconResID & 0xff)};
        mBluetoothLeService.writeCharacteristic(device,
                device.notificationCharecteristic, header);
        try {
            // A 500 ms gap separates the header from the text packets, matching the gap between
            // packets in sendText.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // send text
        sendText(device, notification);

    }

    /**
     * Writes the title as one 20-byte packet, then the body as the 20-byte chunks from
     * divideByteArray, pausing 500 ms after each write.
     */
    private synchronized void sendText(AbsBle device, NabuNotification notification) {
        // send title: type byte, length byte, then at most 18 bytes of text
        int maxBytesP1 = 18;
        byte[] databyte = new byte[20];
        // The unused tail of the title packet is padded with spaces, so the packet is always 20
        // bytes long.
        Arrays.fill(databyte, (byte) ' ');
        try {
            // Removes characters in Unicode's Other category (controls, format marks and the like)
            // and turns every space separator, such as a no-break space, into a plain space before
            // encoding.
            notification.text1 = notification.text1.replaceAll("\\p{C}", "");
            notification.text2 = notification.text2.replaceAll("\\p{C}", "");
            notification.text1 = notification.text1.replaceAll("\\p{Zs}", " ");
            notification.text2 = notification.text2.replaceAll("\\p{Zs}", " ");
            // Title example: "Hi" is 2 UTF-8 bytes, so the packet is 2, 4, 'H', 'i' followed by 16
            // spaces. A 25-byte title keeps its first 18 bytes and gets length byte 20.
            if (notification.text1.getBytes("UTF-8").length <= maxBytesP1)
                maxBytesP1 = notification.text1.getBytes("UTF-8").length;

            ByteBuffer bb = ByteBuffer.wrap(databyte);
            bb.clear();
            bb.put((byte) 2);
            bb.put((byte) (maxBytesP1 + 2));
            bb.put(Arrays.copyOfRange(notification.text1.getBytes("UTF-8"), 0, maxBytesP1));
            // write message
            mBluetoothLeService.writeCharacteristic(device, device.notificationCharecteristic,
                    databyte);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.e("Send title", "Success " + notification.text1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // break text2
        try {
            // An empty body yields zero chunks, so only the title is sent.
            byte[][] dataByteMessage = divideByteArray(notification.text2.getBytes("UTF-8"));
            for (byte[] data : dataByteMessage) {
                mBluetoothLeService.writeCharacteristic(device, device.notificationCharecteristic,
                        data);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Logger.e("Send message", "Success " + notification.text2);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends custom icons before the text: icon1 chunks carry indicator 1 and icon2 chunks
     * indicator 2. Each icon has its own try, so a failure on one still lets the other icon and
     * the text go out. Icon chunks are written back to back, without the 500 ms pause used for
     * text.
     */
    private synchronized void sendTPTMessage(AbsBle device, NabuNotification notification) {
        Logger.e("Send message", "Sending TPT message");

        // send custom icons, then the text
        try {
            if (notification.icon1 != null) {
                byte[][] imageByte1 = divideImageByteArray(notification.icon1,
                        (byte) 1);
                for (byte[] data : imageByte1) {
                    mBluetoothLeService.writeCharacteristic(device,
                            device.notificationCharecteristic, data);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            if (notification.icon2 != null) {
                byte[][] imageByte2 = divideImageByteArray(notification.icon2,
                        (byte) 2);
                for (byte[] data : imageByte2) {
                    mBluetoothLeService.writeCharacteristic(device,
                            device.notificationCharecteristic, data);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        sendText(device, notification);
    }

    // Splits an icon into 16-byte chunks, each prefixed with a 4-byte header
    // (indicator, length, custom icon flag, remaining chunk count).
    public synchronized byte[][] divideImageByteArray(byte[] source, byte indicateByte) {
        // The chunk count is ceil(length / 16). Example: a 40-byte icon gives 3 chunks with
        // remaining counts 2, 1 and 0. The last chunk holds 8 icon bytes followed by 8 zeros,
        // because copyOfRange pads past the end of the source with zeros. The length byte is
        // therefore always 20.
        int chunksize = 16;
        byte[][] ret = new byte[(int) Math.ceil(source.length / (double) chunksize)][chunksize];

        int start = 0;
        for (int i = 0; i < ret.length; i++) {
            byte[] second = Arrays
                    .copyOfRange(source, start, start + chunksize);
            byte indicator_byte = indicateByte;
            byte custom_icon = 1;
            byte indicator_ending = (byte) (ret.length - (i + 1));
            byte length = (byte) (second.length + 4);
            byte[] first = {indicator_byte, length, custom_icon, indicator_ending};

            int alen = first.length;
            int blen = second.length;
            byte[] result = new byte[alen + blen];
            System.arraycopy(first, 0, result, 0, alen);
            System.arraycopy(second, 0, result, alen, blen);
            ret[i] = result;
            start += chunksize;
        }

        return ret;
    }

    // Splits message text into 17-byte chunks, each prefixed with a 3-byte header
    // (indicator, payload length + 3, more-chunks flag).
    public static byte[][] divideByteArray(byte[] source) {
        // Example: 40 bytes give ceil(40 / 17) = 3 chunks. The first two are 3, 20, 1 plus 17
        // bytes; the last is 3, 9, 0 plus the 6 remaining bytes, since 40 % 17 = 6. A single chunk
        // keeps flag 0, and an exact multiple of 17 gives the last chunk length 20.
        int chunksize = 17;
        byte[][] ret = new byte[(int) Math.ceil(source.length / (double) chunksize)][chunksize];

        int start = 0;
        for (int i = 0; i < ret.length; i++) {
            // copyOfRange pads past the end of the source with zeros, so every chunk carries 17
            // payload bytes and each result is 20 bytes. The length byte, not the packet size,
            // tells how many of those bytes are text.
            byte[] second = Arrays
                    .copyOfRange(source, start, start + chunksize);
            byte indicator_byte = 3;
            byte indicator_ending = 0;

            if (ret.length > 1)
                indicator_ending = (byte) (i + 1 < ret.length ? 1 : 0);
            byte length = (byte) ((i + 1 < ret.length ? second.length
                    : (source.length % chunksize == 0) ? chunksize : (source.length % chunksize)) + 3);

            byte[] first = {indicator_byte, length, indicator_ending};
            int alen = first.length;
            int blen = second.length;
            System.out.println(length);
            byte[] result = new byte[alen + blen];
            Arrays.fill(result, (byte) ' ');
            System.arraycopy(first, 0, result, 0, alen);
            System.arraycopy(second, 0, result, alen, blen);
            ret[i] = result;
            start += chunksize;
        }
        return ret;
    }

    // Shared with BaseActivity, which writes the settings the user changed to the current band.
    public static void saveSettings(final Context context, final BluetoothLeService mBluetoothLeService, final BandSettings settings) {
        // Runs in an AsyncTask, off the calling thread. It writes only to the current device and
        // only once that device's auth is completed; otherwise nothing happens.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Device dev = AppSingleton.getInstance().getCurrentDevice(context);
                    if (dev != null && mBluetoothLeService != null) {
                        Logger.i("Device", dev.toString());
                        AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList
                                .get(dev.macAddress);
                        if (device != null && device.mAuthCompleted) {
                            // Write order: main band settings, screen timeout, screen sequence,
                            // turn-on gesture, then the sleep window only when sleep is on.
                            // Notifications are restarted afterward.
                            mBluetoothLeService.writeCharacteristic(device,
                                    device.settingCharecteristic,
                                    NabuBluetoothHelper
                                            .getNabuBluetoothHelper()
                                            .getWriteDataBandSetting(settings));
                            mBluetoothLeService.writeCharacteristic(device,
                                    device.settingCharecteristic,
                                    NabuBluetoothHelper
                                            .getNabuBluetoothHelper()
                                            .getWriteDataBandSettingScreenTimeOut(settings));
                            mBluetoothLeService.writeCharacteristic(device,
                                    device.settingCharecteristic,
                                    NabuBluetoothHelper
                                            .getNabuBluetoothHelper()
                                            .getWriteDataBandSettingSequenceUI(settings));
                            mBluetoothLeService.writeCharacteristic(device,
                                    device.settingCharecteristic,
                                    NabuBluetoothHelper
                                            .getNabuBluetoothHelper()
                                            .getWriteDataBandSettingGestureTurnOnScreen(settings));
                            if (settings.Sleep == BandSettings.On)
                                mBluetoothLeService
                                        .writeCharacteristic(device,
                                                device.settingCharecteristic,
                                                NabuBluetoothHelper
                                                        .getNabuBluetoothHelper()
                                                        .getWriteDataSleepTimeStartStop(
                                                                settings));
                            mBluetoothLeService
                                    .startBLENotification(device.mBluetoothDeviceAddress);
                        }

                    }
                } catch (NullPointerException e) {
                    Logger.e("Null Pointer Exception");
                }
                return null;
            }

        }.execute();

    }

    public static void saveCutomizeScreenSettings(final Context context, final BluetoothLeService mBluetoothLeService,
                                              final BandSettings settings) {
        // Background subset of saveSettings for screen customization: the screen sequence and,
        // when sleep is on, the sleep window, with the same current-device and auth checks. Unlike
        // saveSettings, it does not restart notifications and it catches every exception.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Device device = AppSingleton.getInstance().getCurrentDevice(context);
                    if (device != null && mBluetoothLeService != null) {
                        Logger.i("Device", device.toString());
                        AbsBle absBle = AbsBleFactory.getAbsBleFactory().deviceList
                                .get(device.macAddress);
                        if (absBle != null && absBle.mAuthCompleted) {
                            mBluetoothLeService.writeCharacteristic(absBle,
                                    absBle.settingCharecteristic,
                                    NabuBluetoothHelper
                                            .getNabuBluetoothHelper()
                                            .getWriteDataBandSettingSequenceUI(settings));

                            if (settings.Sleep == BandSettings.On)
                                mBluetoothLeService
                                        .writeCharacteristic(absBle,
                                                absBle.settingCharecteristic,
                                                NabuBluetoothHelper
                                                        .getNabuBluetoothHelper()
                                                        .getWriteDataSleepTimeStartStop(
                                                                settings));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

        }.execute();
    }

}
