/*
 * Scans for nearby Nabu bands over BLE for SCAN_PERIOD milliseconds after being started with the
 * own band's MAC and id. It then asks for a handshake between the own band and the strongest other
 * band whose RSSI lies within RSSI_OFFSET of the own band's last reading. The scan callback fills
 * deviceList and updates mRssi. A runnable delayed on the main looper stops the scan, sorts and
 * filters the results, and then either sends the request through HandShakeProcessor when a network
 * is connected or appends it to a JSON list in shared preferences. mScanning stops a second start
 * command from beginning an overlapping scan.
 */
package com.tallavik.android.nabu.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.listeners.HandShakeRequestCallback;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.models.HandShakeModel;
import com.tallavik.android.nabu.processors.HandShakeProcessor;
import com.tallavik.android.nabu.utilities.Constants;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class HandshakeService extends Service {
	/**
	 * Intent extra keys read by onStartCommand: the own band's MAC address, its id and a handshake
	 * state byte that defaults to 0.
	 */
	public static final String BAND_MAC_ADDRESS_HANDSHAKE = "BAND_MAC_ADDRESS_HANDSHAKE";
	public static final String BAND_ID_HANDSHAKE = "BAND_ID_HANDSHAKE";
	public static final String HANDSHAKE_STATE = "HANDSHAKE_STATE";
	/**
	 * True from startLeScan until the delayed runnable stops the scan. A start command that
	 * arrives during a scan only replaces the MAC, id and state, and the runnable reads mDeviceId
	 * when it runs, so the latest id is the one sent.
	 */
	private boolean mScanning;
	/**
	 * Bound to the main looper, so the stop-and-evaluate runnable runs on the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	BluetoothAdapter mBluetoothAdapter;
	private String mDeviceId = "";
	private String mDeviceMac = "";
	private byte mHandshakeState = 0;
	/**
	 * Length of each scan window in milliseconds; the runnable posted in scanLeDevice fires after
	 * this delay.
	 */
	private static final long SCAN_PERIOD = 3000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Logger.e("Bluetooth LE not supported");
			stopSelf();
		}

		// Get a reference to the BluetoothAdapter through BluetoothManager.
		try {
			// The adapter is looked up once and reused by later start commands on the same service
			// instance.
			if (mBluetoothAdapter == null) {
				// Initializes Bluetooth adapter.
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			stopSelf();
		}

		// Checks if Bluetooth is supported and enabled on the device.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Logger.e("Bluetooth Adapter is null or not Enabled");
			stopSelf();
		} else if (intent != null) {
			// Each start overwrites the values from the previous start; a missing extra gives null
			// for the strings and 0 for the state.
			mDeviceMac = intent.getStringExtra(BAND_MAC_ADDRESS_HANDSHAKE);
			mDeviceId = intent.getStringExtra(BAND_ID_HANDSHAKE);
			mHandshakeState = intent.getByteExtra(HANDSHAKE_STATE, (byte) 0);

			if (!mScanning) // scan only if we are not scanning
			{
				scanLeDevice();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void scanLeDevice() {
		// Drops the results of the previous scan, so only bands heard in this window compete.
		deviceList.clear();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScanning = false;

				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				if (deviceList != null && deviceList.size() >= 1) {
					// Orders candidates by RSSI, strongest first, and then drops those outside the
					// own band's window. For example, with mRssi -55 a band at -70 stays and a
					// band at -30 is dropped.
					Map<Device, Integer> sortedDevice = sortByValues(deviceList);
					removeItemsNotInRange(sortedDevice);
					if (sortedDevice != null && sortedDevice.size() > 0) {
						Iterator<Entry<Device, Integer>> it = sortedDevice
								.entrySet().iterator();
						// The first entry is the strongest remaining signal, because sortByValues
						// returns a LinkedHashMap in descending order and filtering keeps that
						// order.
						Entry<Device, Integer> entry = it.next();
						Device otherBand = entry.getKey();
						if (Utility.isNetworkConnected(getApplicationContext())) {
							HandShakeProcessor processor = new HandShakeProcessor(
									getApplicationContext());
							// The outcome only reaches the logging callback below; nothing is
							// retried or cached if the request fails.
							processor.request(getApplicationContext(),
									mDeviceId, otherBand.deviceId,
									callback);
						} else {
							// Store the handshake request for later
							// handshake with network
							cacheHandShake(mDeviceId, otherBand.deviceId);
						}
					}
				}

			}

		}, SCAN_PERIOD);

		// Set before the scan starts, so a start command arriving in between sees a scan in
		// progress.
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback);

	}

	/**
	 * The own band's last heard RSSI. It is -60 until that band is heard, and scanLeDevice does
	 * not reset it, so a scan that misses the own band uses the value from an earlier scan.
	 */
	private int mRssi = -60;
	/**
	 * Half-width of the accepted RSSI window around mRssi, inclusive at both ends.
	 */
	private final int RSSI_OFFSET = 20;

	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
							 byte[] scanRecord) {
			// Nabu UUID
			List<UUID> uuids = Utility.parseUUIDs(scanRecord);
			// Only advertisements whose parsed service UUIDs include the Nabu UUID are considered.
			if (uuids.contains(Constants.NABU_UUID)) {
				Logger.i("found device", device.getName() + " " + rssi + " "
						+ device.getAddress());
				// The own band is recognised by MAC. Its reading only updates mRssi and never
				// becomes a candidate.
				if (TextUtils.equals(device.getAddress(), mDeviceMac)) {
					// if the own band comes, update its signal strength
					mRssi = rssi;
					return;
				} else {
					// Bands already in the paired list are skipped, so a handshake is only
					// requested with a band that is not paired with this phone.
					if (!isMacAddrAlreadyPaired(device.getAddress())) {
						Device nabuDevice = new Device();
						nabuDevice.macAddress = device.getAddress();
						nabuDevice.deviceId = Utility.getDeviceId(scanRecord);
						// Repeated advertisements put a new RSSI for a key equal to an existing
						// Device, so the last reading in the window wins.
						deviceList.put(nabuDevice, rssi);
					}
				}
			}

		}
	};

	/**
	 * Linear scan of the singleton's paired device list that compares each device's macAddress
	 * with the given address.
	 */
	private boolean isMacAddrAlreadyPaired(String macAddr) {
		List<Device> devices = AppSingleton.getInstance()
				.getPairedDeviceList(HandshakeService.this);

		for (Device d : devices) {

			if (d.macAddress.equals(macAddr)) {
				return true;
			}

		}

		return false;
	}

	ArrayList<HandShakeModel> pendingHandShake = new ArrayList<HandShakeModel>();
	public static final String Hand_SHAKE_LIST = "Hand_SHAKE_LIST";
	/**
	 * Candidates from the current scan, mapped to their most recent RSSI. They are filled by the
	 * scan callback and read by the delayed runnable.
	 */
	HashMap<Device, Integer> deviceList = new HashMap<>();

	/**
	 * Cache the handshake request for later network upload
	 * 
	 * @param did1 id of this band
	 * @param did2 id of the other band
	 */
	protected void cacheHandShake(String did1, String did2) {
		// The local list hides the field of the same name; only this local is read and written
		// here.
		ArrayList<HandShakeModel> pendingHandShake = null;
		ObjectMapper mapper = new ObjectMapper();
		String json = SharedPrefHelper.getStringData(getApplicationContext(),
				Hand_SHAKE_LIST);
		try {
			{
				// Parses the stored JSON array of HandShakeModel. On any parse error the exception
				// is printed and the list stays null.
				pendingHandShake = mapper
						.readValue(
								json,
								mapper.getTypeFactory()
										.constructCollectionType(List.class,
												HandShakeModel.class));
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing or unreadable stored list becomes an empty list, so the saved value is then
		// just the new entry.
		if (pendingHandShake == null)
			pendingHandShake = new ArrayList<HandShakeModel>();
		HandShakeModel hs = new HandShakeModel();
		hs.band_id_1 = did1;
		hs.band_id_2 = did2;
		// Appends without checking for an earlier identical pair, so the same two ids can be
		// queued more than once.
		pendingHandShake.add(hs);
		json = "";
		try {
			json = mapper.writeValueAsString(pendingHandShake);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Saves only when serialisation produced text; on failure json stays "" and the stored
		// list is left unchanged.
		if (!TextUtils.isEmpty(json))
			SharedPrefHelper.saveData(getApplicationContext(), Hand_SHAKE_LIST,
					json);
		// The service stops after caching. The network branch in scanLeDevice does not stop it.
		stopSelf();

	}

	HandShakeRequestCallback callback = new HandShakeRequestCallback() {

		@Override
		public void onRequestSuccess(Boolean value) {
			Logger.e("Handshake success", value.toString());
		}

		@Override
		public void onRequestFailed(String errorMessage) {
			Logger.e("Handshake Failed", errorMessage);
		}
	};

	/**
	 * Removes entries in place through the iterator. With mRssi -60 and offset 20, values from -80
	 * to -40 are kept and -85 or -35 are removed.
	 */
	private void removeItemsNotInRange(Map<Device, Integer> sortedDevice) {
		Iterator<Entry<Device, Integer>> iterator = sortedDevice.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Entry<Device, Integer> next = iterator.next();
			if (next.getValue() >= (mRssi - RSSI_OFFSET)
					&& next.getValue() <= (mRssi + RSSI_OFFSET)) {
				// within range of the own band's signal: keep
			} else {
				iterator.remove();
			}
		}

	}

	/**
	 * Returns a new LinkedHashMap with the same entries sorted by value, largest first. Entries
	 * with equal values keep their input order, because the sort is stable.
	 */
	public <K, V extends Comparable> Map<K, V> sortByValues(Map<K, V> map) {
		List<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>(
				map.entrySet());

		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
				// Comparing b with a instead of a with b gives descending order; for RSSI that
				// means -45 comes before -70.
				return b.getValue().compareTo(a.getValue());
			}
		});

		// LinkedHashMap will keep the keys in the order they are inserted
		// which is currently sorted on the values, highest (the strongest signal) first
		Map<K, V> sortedMap = new LinkedHashMap<K, V>();

		for (Map.Entry<K, V> entry : entries) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}

}
