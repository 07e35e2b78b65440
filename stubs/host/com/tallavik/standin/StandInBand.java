package com.tallavik.standin;

import static com.tallavik.android.nabu.utilities.BLEHelperUtility.*;
import static no.nordicsemi.android.nrftoolbox.dfu.DfuUploader.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tallavik.android.nabu.services.BluetoothLeService;
import com.tallavik.android.nabu.utilities.BLEHelperUtility;
import com.tallavik.android.nabu.utilities.Constants;
import com.tallavik.android.nabu.utilities.XXTEA;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Nabu band, a Bluetooth LE device, on Robolectric's Bluetooth shadows (use it with
 * {@code @Config(shadows = StandInBand.BandGatt.class)}). It advertises the Nabu service, accepts a
 * connection, answers the authentication challenge with the keys and XXTEA of BLEHelperUtility (a new
 * band holds only the default key and takes the user key the app wraps in it), answers the
 * device-information queries, keeps each setting the app writes, shows the notifications, sends
 * fitness and sleep records encrypted with the user key it holds, and goes into firmware-update mode
 * (dropping the connection) on that command. In that mode it advertises Nordic's DFU service and takes a
 * firmware image over its legacy DFU profile; activated, it runs that image, whose head names its version
 * (as FirmwareServer makes it). Every answer is computed from what the app wrote.
 */
public class StandInBand
{
	private static final Map<String, StandInBand> IN_RANGE = new ConcurrentHashMap<>();

	public final String mac;
	public final String deviceId;
	public final String serial;
	public String sku = "NB-BLK-01";
	public String model = "Nabu2.0";
	public byte[] firmware = {1, 0, 2, 7};
	public byte[] hardware = {2, 1, 0, 0};
	public int rssi = -60;
	/** The user key the band holds; null for a new band, which holds only the default key. */
	public volatile byte[] userKey;
	public volatile boolean inFirmwareUpdateMode;
	/** The notifications the band shows, each its title, a new line and its text. */
	public final List<String> notifications = new CopyOnWriteArrayList<>();
	private final Map<Integer, byte[]> settings = new ConcurrentHashMap<>();

	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	/** The Nabu service, or in firmware-update mode the DFU service. */
	private BluetoothGattService nabuService;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private int imageSize = -1;
	private byte[] nonce;
	private boolean defaultKeyAnswered;
	private volatile boolean authenticated;
	private int selector;
	private String title = "";
	private final ByteArrayOutputStream text = new ByteArrayOutputStream();

	private StandInBand(String mac, String deviceId, String serial)
	{
		this.mac = mac;
		this.deviceId = deviceId;
		this.serial = serial;
	}

	/** The phone's part: Bluetooth LE, the adapter switched on, and BluetoothLeService to bind. */
	public static void hostBluetooth()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
	}

	/** Puts a band in range of the phone. */
	public static StandInBand inRange(String mac, String deviceId, String serial)
	{
		StandInBand band = new StandInBand(mac, deviceId, serial);
		IN_RANGE.put(mac, band);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(serial);
		shadowOf(device).setGattConnectionInterceptor(band::onConnect);
		return band;
	}

	/** Takes the band out of range: an open connection drops. */
	public void outOfRange()
	{
		IN_RANGE.remove(mac, this);
		main.post(this::drop);
	}

	/** Delivers the band's advertisement to the LE scans running on the phone. */
	public void advertise()
	{
		// Scan results reach the callbacks at once, on the calling thread; on Android they come
		// later, on another thread.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(adapter.getRemoteDevice(mac), rssi, scanRecord());
	}

	/** Flags, the Nabu service UUID, the band id as manufacturer data (0xFF), the serial as its name (0x09). */
	public byte[] scanRecord()
	{
		byte[] id = deviceId.getBytes(StandardCharsets.US_ASCII);
		byte[] name = serial.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + id.length + 2 + name.length);
		b.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
		UUID uuid = inFirmwareUpdateMode ? DFU_SERVICE : Constants.NABU_UUID;
		b.put(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
		b.put((byte) (id.length + 1)).put((byte) 0xFF).put(id);
		b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
		return b.array();
	}

	/** The last packet the app wrote to the settings characteristic with this command byte, or null. */
	public byte[] written(int command)
	{
		return settings.get(command);
	}

	/** The band's name as the app wrote it. */
	public String name()
	{
		byte[] p = written(0x01);
		return p == null ? null : ascii(Arrays.copyOfRange(p, 2, p.length));
	}

	/** A fitness record for a GMT time, encrypted with the band's user key. */
	public byte[] fitnessRecord(long gmtMillis, int steps, int activeMinutes, int distance, int calories)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(gmtMillis);
		ByteBuffer b = ByteBuffer.allocate(16);
		b.put((byte) 1).put((byte) 15).put((byte) (c.get(Calendar.YEAR) % 100)).put((byte) (c.get(Calendar.MONTH) + 1))
				.put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE));
		b.putShort((short) steps).putShort((short) activeMinutes).putShort((short) distance).putShort((short) calories);
		return XXTEA.encrypt(b.array(), userKey);
	}

	/** A 7-byte sleep record, encrypted with the band's user key. */
	public byte[] sleepRecord(byte[] record)
	{
		byte[] frame = new byte[16];
		frame[0] = 1;
		frame[1] = 9;
		System.arraycopy(record, 0, frame, 2, 7);
		return XXTEA.encrypt(frame, userKey);
	}

	/** Notifies a value on a characteristic, if the app has enabled its notifications. */
	public void send(UUID characteristic, byte[] value)
	{
		main.post(() -> notifyValue(characteristic, value));
	}

	private void onConnect(BluetoothGatt newGatt)
	{
		if (IN_RANGE.get(mac) != this)
			return;
		gatt = newGatt;
		authenticated = false;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
		if (inFirmwareUpdateMode) {
			nabuService = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			nabuService.addCharacteristic(characteristic(DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | notify));
			nabuService.addCharacteristic(characteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
		} else {
			nabuService = new BluetoothGattService(UUID_NABU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			nabuService.addCharacteristic(characteristic(UUID_AUTH, BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_WRITE | notify));
			nabuService.addCharacteristic(characteristic(UUID_SETTING, BluetoothGattCharacteristic.PROPERTY_WRITE | notify));
			nabuService.addCharacteristic(characteristic(UUID_NOTIFICATION, BluetoothGattCharacteristic.PROPERTY_WRITE));
			nabuService.addCharacteristic(characteristic(UUID_FITNESS, notify));
			nabuService.addCharacteristic(characteristic(UUID_SLEEP, notify));
			BluetoothGattService manufacturer = new BluetoothGattService(UUID_MANUFACTURER, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			manufacturer.addCharacteristic(characteristic(UUID_MANUFACTURER_DATA, BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_WRITE));
			shadow.addDiscoverableService(manufacturer);
		}
		shadow.addDiscoverableService(nabuService);
		for (BluetoothGattCharacteristic c : nabuService.getCharacteristics())
			if ((c.getProperties() & notify) != 0)
				shadow.allowCharacteristicNotification(c);
		main.post(() -> shadow.notifyConnection(mac));
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties)
	{
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
			c.addDescriptor(new BluetoothGattDescriptor(UUID_DESCRIPTOR,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	private boolean connected(BluetoothGatt g)
	{
		return g != null && g == gatt && shadowOf(g).isConnected();
	}

	private void drop()
	{
		authenticated = false;
		if (gatt != null && shadowOf(gatt).isConnected())
			shadowOf(gatt).notifyDisconnection(mac);
	}

	private void notifyValue(UUID uuid, byte[] value)
	{
		if (!connected(gatt))
			return;
		BluetoothGattCharacteristic c = nabuService.getCharacteristic(uuid);
		byte[] cccd = c.getDescriptor(UUID_DESCRIPTOR).getValue();
		if (cccd == null || cccd[0] == 0)
			return;
		c.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
	}

	private byte[] onRead(UUID uuid)
	{
		if (UUID_AUTH.equals(uuid)) {
			nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			defaultKeyAnswered = false;
			byte[] challenge = new byte[18];
			challenge[0] = userKey == null ? MODE_DEFAULT_KEY : MODE_USER_KEY;
			challenge[1] = 18;
			System.arraycopy(nonce, 0, challenge, 2, 16);
			return challenge;
		}
		if (UUID_MANUFACTURER_DATA.equals(uuid) && authenticated) {
			switch (selector) {
				case 4: return Arrays.copyOf(deviceId.getBytes(StandardCharsets.US_ASCII), 16);
				case 2: return Arrays.copyOf(sku.getBytes(StandardCharsets.US_ASCII), 16);
				case 3: return serial.getBytes(StandardCharsets.US_ASCII);
				case 8: return firmware.clone();
				case 1: return hardware.clone();
				case 9: return Arrays.copyOf(model.getBytes(StandardCharsets.US_ASCII), 16);
				default: return new byte[] {0};
			}
		}
		return new byte[] {0};
	}

	private void onWrite(UUID uuid, byte[] value)
	{
		if (inFirmwareUpdateMode) {
			onUpdateWrite(uuid, value);
		} else if (UUID_AUTH.equals(uuid)) {
			onAuthWrite(value);
		} else if (!authenticated) {
			return;
		} else if (UUID_MANUFACTURER_DATA.equals(uuid)) {
			selector = value[2];
		} else if (UUID_SETTING.equals(uuid)) {
			settings.put(value[0] & 0xFF, value.clone());
			if (value[0] == 0x55 && value[2] == 0x01) {
				inFirmwareUpdateMode = true;
				main.post(this::drop);
			}
		} else if (UUID_NOTIFICATION.equals(uuid)) {
			onNotification(value);
		}
	}

	/** Update mode: the image sizes, the image, its validation and its activation (the band resets and runs it). */
	private void onUpdateWrite(UUID uuid, byte[] value)
	{
		if (DFU_PACKET.equals(uuid) && imageSize < 0) {
			// Only the application size is kept, the third little-endian size of the legacy DFU
			// start packet; softdevice and bootloader sizes are ignored.
			imageSize = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
			send(DFU_CONTROL_POINT, new byte[] {OP_RESPONSE, OP_START_DFU, 1});
		} else if (DFU_PACKET.equals(uuid)) {
			image.write(value, 0, value.length);
			if (image.size() >= imageSize)
				send(DFU_CONTROL_POINT, new byte[] {OP_RESPONSE, OP_RECEIVE_FIRMWARE_IMAGE, (byte) (image.size() == imageSize ? 1 : 4)});
		} else if (value[0] == OP_START_DFU) {
			image.reset();
			imageSize = -1;
		} else if (value[0] == OP_VALIDATE) {
			send(DFU_CONTROL_POINT, new byte[] {OP_RESPONSE, OP_VALIDATE, (byte) (version(image.toByteArray()) != null ? 1 : 5)});
		} else if (value[0] == OP_ACTIVATE_AND_RESET) {
			firmware = version(image.toByteArray());
			inFirmwareUpdateMode = false;
			main.post(this::drop);
		}
	}

	/** The version named in the head of a firmware image ("NABU FIRMWARE 1.1.0.0"), one byte a number; null if none. */
	private static byte[] version(byte[] image)
	{
		Matcher m = Pattern.compile("NABU FIRMWARE (\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\n").matcher(ascii(Arrays.copyOf(image, 32)));
		if (!m.lookingAt())
			return null;
		byte[] v = new byte[4];
		for (int i = 0; i < 4; i++)
			v[i] = (byte) Integer.parseInt(m.group(i + 1));
		return v;
	}

	private void onAuthWrite(byte[] value)
	{
		if (value.length == 18 && nonce != null) {
			byte[] key = value[0] == MODE_USER_KEY ? userKey : BLEHelperUtility.getInstance().getDefaultKey();
			boolean right = key != null && Arrays.equals(XXTEA.decrypt(Arrays.copyOfRange(value, 2, 18), key), nonce);
			nonce = null;
			if (!right)
				authResult(1);
			else if (value[0] == MODE_USER_KEY)
				authResult(0);
			else
				defaultKeyAnswered = true;
		} else if (value.length == 20 && value[0] == MODE_USER_KEY && defaultKeyAnswered) {
			byte[] key = XXTEA.decrypt(Arrays.copyOfRange(value, 2, 18), BLEHelperUtility.getInstance().getDefaultKey());
			byte[] code = {0x55, (byte) 0xaa};
			for (int i = 0; key != null && i < 16; i++)
				code[i % 2] ^= key[i];
			defaultKeyAnswered = false;
			if (key != null && code[0] == value[18] && code[1] == value[19]) {
				userKey = key;
				authResult(0);
			} else {
				authResult(2);
			}
		} else {
			authResult(2);
		}
	}

	private void authResult(int result)
	{
		authenticated = result == 0;
		send(UUID_AUTH, new byte[] {(byte) 0xb0, 3, (byte) result});
	}

	private void onNotification(byte[] value)
	{
		int length = Math.min(value[1] & 0xFF, value.length);
		if (value[0] == 2 && !(length == 20 && value[2] == 1)) {
			title = new String(value, 2, length - 2, StandardCharsets.UTF_8);
			text.reset();
			notifications.add(title);
		} else if (value[0] == 3 && !notifications.isEmpty()) {
			text.write(value, 3, length - 3);
			notifications.set(notifications.size() - 1, title + "\n" + new String(text.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	private static String ascii(byte[] bytes)
	{
		int end = bytes.length;
		while (end > 0 && bytes[end - 1] == 0)
			end--;
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}

	/** BluetoothGatt of the phone talking to a stand-in band: writes and reads reach the band. */
	@Implements(BluetoothGatt.class)
	public static class BandGatt extends ShadowBluetoothGatt
	{
		@RealObject
		private BluetoothGatt realGatt;

		private StandInBand band()
		{
			StandInBand band = IN_RANGE.get(realGatt.getDevice().getAddress());
			return band != null && band.connected(realGatt) ? band : null;
		}

		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic c)
		{
			StandInBand band = band();
			if (band == null)
				return false;
			synchronized (band) {
				band.onWrite(c.getUuid(), c.getValue());
			}
			// The write callback runs before writeCharacteristic returns, always with
			// GATT_SUCCESS; on Android it arrives later, on a binder thread, after the call has
			// returned.
			getGattCallback().onCharacteristicWrite(realGatt, c, BluetoothGatt.GATT_SUCCESS);
			return true;
		}

		@Implementation
		protected boolean readCharacteristic(BluetoothGattCharacteristic c)
		{
			StandInBand band = band();
			if (band == null)
				return false;
			synchronized (band) {
				c.setValue(band.onRead(c.getUuid()));
			}
			// The read callback also runs before the call returns, rather than later as on
			// Android.
			getGattCallback().onCharacteristicRead(realGatt, c, BluetoothGatt.GATT_SUCCESS);
			return true;
		}
	}
}
