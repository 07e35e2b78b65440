/*
 * Nordic's DFU service runs as an Android service and can also send soft device and boot loader
 * images, an init packet and packet receipt notification requests; this class instead runs its
 * callbacks on the main looper and uploads only an application image, with none of those extras.
 */
package no.nordicsemi.android.nrftoolbox.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Small working replacement for the firmware upload of Nordic's DFU service (nRF Toolbox's, whose exceptions
 * stand beside it; the DFU library that Maven Central serves needs AndroidX parts it does not serve). It sends a
 * firmware file to a band in its update mode over Nordic's legacy DFU profile: it scans for the band advertising
 * the DFU service, connects, starts the update with the image size, sends the image in 20-byte packets, has the
 * band validate it, then activate it (the band resets). It reports Nordic's progress codes: -1 connecting,
 * -2 starting, 0-100 %, -4 validating, -5 disconnecting, -6 completed; 256 and up for errors.
 */
public class DfuUploader extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {
	public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	public static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	public static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final byte OP_START_DFU = 1, OP_RECEIVE_FIRMWARE_IMAGE = 3, OP_VALIDATE = 4, OP_ACTIVATE_AND_RESET = 5, OP_RESPONSE = 0x10;
	public static final int PROGRESS_CONNECTING = -1, PROGRESS_STARTING = -2, PROGRESS_VALIDATING = -4, PROGRESS_DISCONNECTING = -5,
			PROGRESS_COMPLETED = -6, ERROR_DEVICE_DISCONNECTED = 256, ERROR_SERVICE_DISCOVERY_NOT_STARTED = 261,
			ERROR_SERVICE_NOT_FOUND = 262, ERROR_REMOTE_MASK = 512;
	private static final long SCAN_PERIOD = 10000;
	private static final int PACKET_SIZE = 20;

	public interface DfuProgressListener {
		void onScanFailed();
		void onProgress(int value);
	}

	private final Context context;
	private final String address;
	private final byte[] image;
	private final DfuProgressListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic controlPoint, packet;
	private int sent = -1;
	private boolean activated, failed;

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			adapter.stopLeScan(DfuUploader.this);
			listener.onScanFailed();
		}
	};

	/** For the band of this address and this firmware file; an empty file is not a firmware image. */
	public DfuUploader(Context context, String address, File file, DfuProgressListener listener) throws IOException {
		this.context = context;
		this.address = address;
		this.listener = listener;
		// The file's bytes are sent exactly as read. Nordic's service also accepts Intel HEX files
		// and converts them, but here the only check standing in for its hex validation is the
		// empty-file test below.
		image = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(image);
		} finally {
			in.close();
		}
		if (image.length == 0)
			throw new HexFileValidationException("The firmware file is empty");
	}

	/** Scans for the band in its update mode, then uploads the image to it. */
	public void start() {
		adapter.startLeScan(this);
		handler.postDelayed(scanTimeout, SCAN_PERIOD);
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (gatt != null || !device.getAddress().equals(address) || !advertisesDfu(scanRecord))
			return;
		handler.removeCallbacks(scanTimeout);
		adapter.stopLeScan(this);
		gatt = device.connectGatt(context, false, this);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProgress(PROGRESS_CONNECTING);
			}
		});
	}

	private static boolean advertisesDfu(byte[] scanRecord) {
		byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(DFU_SERVICE.getLeastSignificantBits()).putLong(DFU_SERVICE.getMostSignificantBits()).array();
		for (int i = 0; i + 16 <= scanRecord.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(scanRecord, i, i + 16), uuid))
				return true;
		return false;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, final int newState) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					if (!gatt.discoverServices())
						fail(ERROR_SERVICE_DISCOVERY_NOT_STARTED);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					gatt.close();
					if (!failed)
						listener.onProgress(activated ? PROGRESS_COMPLETED : ERROR_DEVICE_DISCONNECTED);
				}
			}
		});
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGattService dfu = gatt.getService(DFU_SERVICE);
				if (dfu == null) {
					fail(ERROR_SERVICE_NOT_FOUND);
					return;
				}
				controlPoint = dfu.getCharacteristic(DFU_CONTROL_POINT);
				packet = dfu.getCharacteristic(DFU_PACKET);
				gatt.setCharacteristicNotification(controlPoint, true);
				BluetoothGattDescriptor config = controlPoint.getDescriptor(CLIENT_CONFIG);
				config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(config);
			}
		});
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProgress(PROGRESS_STARTING);
				write(controlPoint, new byte[] {OP_START_DFU, 4});
			}
		});
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
		final byte op = c.getValue()[0];
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The soft device and boot loader sizes are always 0 here, so only an application
				// image is ever uploaded.
				if (c == controlPoint && op == OP_START_DFU) // the sizes of the soft device, the boot loader and the application
					write(packet, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(0).putInt(image.length).array());
				else if ((c == controlPoint && op == OP_RECEIVE_FIRMWARE_IMAGE) || (c == packet && sent >= 0 && sent < image.length))
					sendPacket();
			}
		});
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
		final byte[] value = c.getValue();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (value[0] != OP_RESPONSE)
					return;
				if (value[2] != 1) {
					fail(ERROR_REMOTE_MASK | value[2]);
				} else if (value[1] == OP_START_DFU) {
					sent = 0;
					write(controlPoint, new byte[] {OP_RECEIVE_FIRMWARE_IMAGE});
				} else if (value[1] == OP_RECEIVE_FIRMWARE_IMAGE) {
					listener.onProgress(PROGRESS_VALIDATING);
					write(controlPoint, new byte[] {OP_VALIDATE});
				} else if (value[1] == OP_VALIDATE) {
					activated = true;
					listener.onProgress(PROGRESS_DISCONNECTING);
					write(controlPoint, new byte[] {OP_ACTIVATE_AND_RESET});
				}
			}
		});
	}

	private void sendPacket() {
		int before = sent * 100 / image.length;
		int length = Math.min(PACKET_SIZE, image.length - sent);
		write(packet, Arrays.copyOfRange(image, sent, sent + length));
		sent += length;
		if (sent * 100 / image.length != before)
			listener.onProgress(sent * 100 / image.length);
	}

	private void write(BluetoothGattCharacteristic c, byte[] value) {
		c.setValue(value);
		gatt.writeCharacteristic(c);
	}

	private void fail(int error) {
		failed = true;
		listener.onProgress(error);
		gatt.disconnect();
	}
}
