package com.tallavik.android.nabu.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.tallavik.android.nabu.utilities.AbsBle;
import com.tallavik.android.nabu.utilities.AbsBleFactory;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that runs BLE operations on devices. The devices are held in AbsBleFactory's
 * shared deviceList, keyed by MAC address.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;

	Handler mHandler = new Handler(Looper.getMainLooper());

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Fitness notifications are on only when FitnessDataTracking and Biodata are both 1. Sleep
	 * follows Sleep == On. With no saved settings, both are enabled. An unknown address does
	 * nothing, and exceptions are only logged.
	 */
	public void startBLENotification(String macAddress) {
		try {
			AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(macAddress);
			if (device != null) {
				BandSettings settings = Utility.loadSettings(getApplicationContext());
				if (settings != null) {
					if (settings.FitnessDataTracking == 1 && settings.Biodata == 1) {
						setCharacteristicNotification(device, device.fitnessCharecteristic,
								true);
					} else {
						setCharacteristicNotification(device, device.fitnessCharecteristic,
								false);
					}
					if (settings.Sleep == BandSettings.On) {
						setCharacteristicNotification(device, device.sleepCharecteristic,
								true);
					} else {
						setCharacteristicNotification(device, device.sleepCharecteristic,
								false);
					}
				} else {
					setCharacteristicNotification(device, device.fitnessCharecteristic, true);

					setCharacteristicNotification(device, device.sleepCharecteristic, true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding disconnects, closes and forgets every device in the list, not only the
		// caller's.
		clearResources();
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Logger.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		final BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Logger.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device. The
	 * device is removed from the device list if the connection could not be
	 * initiated.
	 *
	 * @param address The device address of the destination device.
	 */
	public void connect(final String address) {
		// The list is created only here. Every other method checks it for null instead.
		if (AbsBleFactory.getAbsBleFactory().deviceList == null) {
			AbsBleFactory.getAbsBleFactory().deviceList = new HashMap<String, AbsBle>();
		}
		if (TextUtils.isEmpty(address)) {
			Logger.e("Empty mac address");
			return;
		}
		AbsBle tempDevice = AbsBleFactory.getAbsBleFactory().deviceList.get(address);
		if (tempDevice == null) {
			tempDevice = AbsBleFactory.getAbsBleFactory().createDevice(getApplicationContext(), address);
			Logger.e("Creating Device Object " + AbsBleFactory.getAbsBleFactory().deviceList.size(), tempDevice.mBluetoothDeviceAddress);

		}
		final AbsBle device = tempDevice;
		boolean state = device.connect(address);
		Logger.e("New Device Object Connection State", Boolean.toString(state));
		// If the connection cannot be started, the device is dropped from the list. The next
		// connect for this address then builds a new object.
		if (!state) {
			AbsBleFactory.getAbsBleFactory().removeDevice(address);
			Logger.e("Removing Device from list", device.mBluetoothDeviceAddress);
		}
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (AbsBleFactory.getAbsBleFactory().deviceList != null) {
			// Holds the same class-wide lock as close, clear, readCharacteristic and
			// writeCharacteristic while it loops over the list.
			synchronized (BluetoothLeService.class) {
				for (String macAddress :
						AbsBleFactory.getAbsBleFactory().deviceList.keySet()) {
					AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(macAddress);
					disconnect(device);
				}
			}
		} else {
			Logger.e(TAG, "DeviceList is empty");
		}
	}

	public void unPair(AbsBle device) {
		if (device == null) {
			Logger.e(TAG, "Device is Null");
			return;
		}
		disconnect(device);
		try {
			// Disconnection completes asynchronously. The pause gives it time to begin before the
			// GATT is closed.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		close(device);

		// The device is removed only if the list still holds an entry under its own address.
		if (AbsBleFactory.getAbsBleFactory().deviceList != null)
			if (AbsBleFactory.getAbsBleFactory().deviceList
					.containsKey(device.mBluetoothDeviceAddress)) {
			AbsBleFactory.getAbsBleFactory().removeDevice(device.mBluetoothDeviceAddress);
		}
	}

	private void clearResources() {
		disconnect();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Order matters: disconnect all, wait, close all, then empty the list. Clearing first
		// would leave open connections with no reference left to close them.
		close();
		clear();
	}

	/**
	 * Returns true if the device is already unbonded. Otherwise it returns the result of the
	 * hidden call, or false if the reflective call throws.
	 */
	@SuppressLint("NewApi")
	private boolean removeBond(BluetoothDevice btDevice) throws Exception {
		boolean result = false;

		if (btDevice != null) {
			if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				result = true;
			} else {
				try {
					Logger.e("Trying to unpair bond", btDevice.getAddress());
					// removeBond is a hidden API, so it is called via reflection
					Method m = btDevice.getClass().getMethod("removeBond",
							(Class[]) null);
					Boolean returnValue = (Boolean) m.invoke(btDevice,
							(Object[]) null);
					Logger.e("UnPair Result Pending",btDevice.getAddress()+" "+returnValue);
					// A null return unboxes into an exception here, which is caught, so the method
					// returns false.
					result = returnValue.booleanValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public void disconnect(final AbsBle device) {
		if (device == null) {
			Logger.e(TAG, "Device is Null");
			return;
		}
		Logger.e(TAG, "Disconnecting GATT" + device);
		device.disconnect();

	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public void close() {
		if (AbsBleFactory.getAbsBleFactory().deviceList != null) {
			synchronized (BluetoothLeService.class) {
				for (String macAddress :
						AbsBleFactory.getAbsBleFactory().deviceList.keySet()) {
					AbsBle device = AbsBleFactory.getAbsBleFactory().deviceList.get(macAddress);
					close(device);
				}
			}
		} else {
			Logger.e(TAG, "DeviceList is empty");
		}
	}

	public void close(final AbsBle device) {
		if (device == null) {
			Logger.e(TAG, "Device is Null");
			return;
		}
		Logger.e(TAG, "Closing GATT" + device);
		device.close();

	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to read from.
	 */
	public void readCharacteristic(final AbsBle device,
                                   final BluetoothGattCharacteristic characteristic) {
		// The 50 ms pauses before and after the request run under the class lock. They space out
		// successive GATT operations and block the calling thread for about 100 ms.
		synchronized (BluetoothLeService.class) {
			if (device == null) {
				Logger.e(TAG, "BluetoothAdapter not initialized");
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Logger.i("Readind Data", device.mBluetoothDeviceAddress);
			device.readCharacteristic(characteristic);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Write to a given characteristic. The write result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to write to.
	 * @param data           Data to be written
	 */
	public synchronized void writeCharacteristic(final AbsBle device,
	                                final BluetoothGattCharacteristic characteristic, final byte[] data) {
		// Takes both the instance lock and the class lock. Writes are therefore serialized with
		// reads and list loops.
		synchronized (BluetoothLeService.class) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (device == null) {
				Logger.e(TAG, "BluetoothAdapter not initialized");
				return;
			}
			// characteristic must be non-null, because its UUID is read for this log line before
			// the write.
			Logger.i("Writing to band", device.mBluetoothDeviceAddress + " - " + characteristic.getUuid() + " " + Utility.getString(data));
			device.writeCharacteristic(characteristic, data);

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 * @param enabled        If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(final AbsBle device,
	                                          final BluetoothGattCharacteristic characteristic, final boolean enabled) {
		// Uses the same 50 ms spacing as reads and writes, but without the class lock.
		if (device == null) {
			Logger.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Logger.e("Enable Notification", device.mBluetoothDeviceAddress);
		device.setCharacteristicNotification(characteristic, enabled);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices(final AbsBle device) {
		// Returns null for a null device, so callers must check the result.
		if (device == null) return null;
		return device.getSupportedGattServices();
	}

	/**
	 * Retrieves a single GATT service on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 *
	 * @param uuid UUID of the service to be retrieved
	 */

	public BluetoothGattService getSupportedGattService(final AbsBle device, final UUID uuid) {
		if (device == null) return null;

		return device.getSupportedGattService(uuid);
	}

	/**
	 * Only empties the list. Devices should be disconnected and closed first, as clearResources
	 * does.
	 */
	public void clear() {
		if (AbsBleFactory.getAbsBleFactory().deviceList != null) {
			synchronized (BluetoothLeService.class) {
				AbsBleFactory.getAbsBleFactory().deviceList.clear();
			}
		}
	}
}
