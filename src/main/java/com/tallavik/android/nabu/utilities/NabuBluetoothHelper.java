/*
 * Builds and parses the byte packets exchanged with the band over Bluetooth LE, and checks or
 * toggles the phone's Bluetooth adapter. One lazily created instance serves all callers, and most
 * packet builders are synchronized on it. Every write or query packet built here starts with a
 * command byte and a byte holding the total packet length, followed by big-endian fields written
 * through ByteBuffer. Read-back requests are two bytes with no length byte. Incoming fitness and
 * sleep packets first go through BLEHelperUtility's decrypt, then are cut down to their payload
 * using the length byte at index 1.
 */
package com.tallavik.android.nabu.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tallavik.android.nabu.listeners.IBluetoothHelper;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.synapsesdk.UserData;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;

public class NabuBluetoothHelper implements IBluetoothHelper {

    /**
     * Shared instance, created on the first request and kept in this static field from then on.
     */
    private static NabuBluetoothHelper instance = null;

    private NabuBluetoothHelper() {

    }

    /**
     * Synchronized so two threads asking at once still get a single instance; later calls return
     * that same object.
     */
    public static synchronized NabuBluetoothHelper getNabuBluetoothHelper() {
        if (instance == null) {
            instance = new NabuBluetoothHelper();
        }
        return instance;
    }

    /**
     * True only when the device has an adapter and it is switched on; BLE support is checked
     * separately by isBLESupported.
     */
    public boolean isBluetoothWorking(Context context) {
        BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = manager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isBLESupported(Context context) {

        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * The success flag from turnOnBluetooth is dropped here, so callers cannot tell whether the
     * switch was refused.
     */
    public void enableBluetooth(final Context activity, boolean turnOn) {

        turnOnBluetooth(activity, turnOn);
    }

    /**
     * Calls enable() or disable() only when the adapter is not already in the requested state, and
     * returns that call's result. Those calls only start the switch, so true does not mean the
     * adapter has reached the new state yet.
     */
    private boolean turnOnBluetooth(Context context, boolean option) {
        BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();

        boolean status = bluetoothAdapter.isEnabled();

        if (option && !status) {
            return bluetoothAdapter.enable();
        } else if (!option && status) {
            return bluetoothAdapter.disable();
        }

        // adapter is already in the requested state
        return true;
    }

    /**
     * Decrypts the packet, then keeps the bytes from index 2 up to the index stored in byte 1,
     * dropping the two header bytes. Null or empty input, or a decrypted packet under 15 bytes,
     * gives null. Example: a 20-byte packet with data[1] = 20 yields its last 18 bytes. If data[1]
     * exceeds the array length, copyOfRange pads the result with zeros.
     */
    public synchronized byte[] getFitnessData(Context context, boolean isCurrent, byte[] rawData) {
        byte[] fitnessData = null;


        byte[] data = decryptPayload(context, isCurrent, rawData);


        if (null != data && data.length >= 15) {
            fitnessData = Arrays.copyOfRange(data, 2, data[1]);
        }

        return fitnessData;

    }

    /**
     * Chooses the payload rule by the packet type in byte 0. Type 1 must declare length 9 and hold
     * at least 9 bytes, giving bytes 2 to 8 (7 bytes). Type 2 accepts any declared length the
     * array can hold. Any other type, a failed rule or empty input gives null.
     */
    public synchronized byte[] getSleepData(Context context, boolean isCurrent, byte[] rawData) {
        byte[] sleepData = null;

        byte[] data = decryptPayload(context, isCurrent, rawData);

        if (null == data) {
            return null;
        }

        switch (data[0]) {
            case 0x1:
                if (data[1] == (byte) 9 && data.length >= 9) {
                    sleepData = Arrays.copyOfRange(data, 2, data[1]);
                }
                break;
            case 0x2:
                if (data.length >= (int) data[1]) {
                    sleepData = Arrays.copyOfRange(data, 2, data[1]);
                }
                break;
            default:
                // unhandled packet
                break;
        }

        return sleepData;
    }

    /**
     * Shared first step of both parsers: null or empty input returns null before decrypt is
     * called, and isCurrent is passed through unchanged.
     */
    private byte[] decryptPayload(Context context, boolean isCurrent, byte[] payload) {
        byte[] data = null;

        if (null == payload || payload.length == 0) {
            return null;
        }

        data = BLEHelperUtility.getInstance().decrypt(context, isCurrent, payload);

        return data;
    }

    /**
     * Each read-back request is two bytes: a setting code followed by 0x02.
     */
    public byte[] getReadBackCommandBandName() {
        return new byte[]{0x01, 0x02};
    }

    public byte[] getReadBackCommandBioData() {
        return new byte[]{0x02, 0x02};
    }

    public byte[] getReadBackCommandDND() {
        return new byte[]{0x03, 0x02};
    }

    public byte[] getReadBackCommandSleep() {
        return new byte[]{0x04, 0x02};
    }

    public byte[] getReadBackCommandBandID() {
        return new byte[]{0x07, 0x02};
    }

    public byte[] getReadBackCommandHandShakeMode() {
        return new byte[]{0x08, 0x02};
    }

    public byte[] getReadBackCommandTurnOnGesture() {
        return new byte[]{0x09, 0x02};
    }

    public byte[] getReadBackCommandScreenTimeOut() {
        return new byte[]{0x0a, 0x02};
    }

    public byte[] getReadBackCommandSequenceUI() {
        return new byte[]{0xb, 0x02};
    }

    public byte[] getReadBackCommandFitnessDataOnOff() {
        return new byte[]{0xc, 0x02};
    }

    /**
     * Builds the 12-byte clock packet. It holds command 12 and the length, then year modulo 100
     * and the month (+1 because Calendar months start at 0). Next come day of month, day of week
     * (Calendar's 1 = Sunday to 7 = Saturday), hour, minute and second, all in GMT. The packet
     * ends with the local zone offset.
     */
    public synchronized byte[] getWriteDataCurrentTime() {
        byte[] data = new byte[12];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 12);
        byteBuffer.put((byte) data.length);

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        int year = c.get(Calendar.YEAR) % 100;
        int month = c.get(Calendar.MONTH) + 1;
        int date = c.get(Calendar.DATE);
        int day = c.get(Calendar.DAY_OF_WEEK);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // Offset of the device's default zone at this instant, so daylight saving is included.
        // Example: UTC+05:30 gives 19,800,000 ms, which is 330 minutes, direction 0 and offset
        // bytes 0x01 0x4A. UTC-04:00 gives direction 1 and 240 minutes (0x00 0xF0).
        int timeZoneInMillis = tz.getOffset(c.getTimeInMillis());
        int m = Math.abs(timeZoneInMillis / 60000);
        byte[] minutes = ByteBuffer.allocate(4).putInt(m).array();
        int direction = timeZoneInMillis >= 0 ? 0 : 1;

        byteBuffer.put((byte) year);
        byteBuffer.put((byte) month);
        byteBuffer.put((byte) date);
        byteBuffer.put((byte) day);

        byteBuffer.put((byte) hour);
        byteBuffer.put((byte) min);
        byteBuffer.put((byte) sec);

        byteBuffer.put((byte) direction);
        // Only the low two bytes of the big-endian int are sent, which is enough because zone
        // offsets stay far below 65,536 minutes.
        byteBuffer.put(minutes[2]);
        byteBuffer.put(minutes[3]);


        Logger.e(Utility.getString(byteBuffer.array()));

        return byteBuffer.array();
    }

    /**
     * Common 3-byte frame for the manufacturer-data queries; each caller then fills byte 2 with
     * its own selector.
     */
    private byte[] getManufacturerDataWriteByte() {
        byte[] data = new byte[3];

        data[0] = (byte) 0xa8;
        data[1] = (byte) data.length;

        return data;
    }

    public synchronized byte[] getWriteManufacturerDataFirmwareVersion() {
        byte[] data = getManufacturerDataWriteByte();

        data[2] = (byte) 8;

        return data;
    }

    public synchronized byte[] getWriteManufacturerDataHardwareVersion() {
        byte[] data = getManufacturerDataWriteByte();

        data[2] = (byte) 1;

        return data;
    }

    public synchronized byte[] getWriteManufacturerDataSerialNumber() {
        byte[] data = getManufacturerDataWriteByte();

        data[2] = (byte) 3;

        return data;
    }

    public synchronized byte[] getWriteManufacturerDataSKU() {
        byte[] data = getManufacturerDataWriteByte();

        data[2] = (byte) 2;

        return data;
    }

    public synchronized byte[] getWriteManufacturerDataDeviceId() {
        byte[] data = getManufacturerDataWriteByte();

        data[2] = (byte) 4;

        return data;
    }

    public synchronized byte[] getWriteManufacturerDataModelNumber() {
        byte[] data = getManufacturerDataWriteByte();

        data[2] = (byte) 9;

        return data;
    }

    public synchronized byte[] getWriteMacAddress() {
        byte[] data = getManufacturerDataWriteByte();

        data[2] = (byte) 7;

        return data;
    }

    /**
     * The name field is a fixed 18 bytes. UTF-8 bytes beyond 18 are cut, and the cut can fall
     * inside a multi-byte character. Shorter names are zero-padded: "Band" fills 4 bytes and
     * leaves 14 zeros, in a 20-byte packet.
     */
    public synchronized byte[] getWriteDataBandName(String bandName) {
        byte nameBytes[] = new byte[18];
        try {
            byte[] name = bandName.getBytes("UTF-8");
            int lenth = name.length < 18 ? name.length : 18;
            ByteBuffer.wrap(name).get(nameBytes, 0, lenth);


        } catch (UnsupportedEncodingException e1) {
            // If this branch runs, the name field is sent as all zeros.
            e1.printStackTrace();
        }

        byte[] data = new byte[20];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 1);
        byteBuffer.put((byte) data.length);
        byteBuffer.put(nameBytes);

        return byteBuffer.array();
    }

    /**
     * Sends height in centimetres and weight in kilograms as big-endian 16-bit values with
     * fractions truncated. Fourteen zero bytes follow, filling the 20-byte packet.
     */
    public synchronized byte[] getWriteDataBioData(UserData user) {
        byte[] data = new byte[20];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        float weight = user.GetWeight();
        float height = user.GetHeight();

        if (user.GetFitnessUnit() == UserData.FitnessUnit.Imperial) {
            weight = Utility.convertToKg(weight);
            // Imperial height arrives in total inches and is split for converToCm, so 70 inches
            // becomes 5 feet 10 inches.
            int feet = (int) (height / 12);
            int inch = (int) (height % 12);
            height = Utility.converToCm(feet, inch);
        }

        byteBuffer.put((byte) 2);
        byteBuffer.put((byte) data.length);
        byteBuffer.putShort((short) height);
        byteBuffer.putShort((short) weight);
        byteBuffer.putInt(0);
        byteBuffer.putInt(0);

        byteBuffer.put(new byte[]{(byte) 0, (byte) 0, (byte) 0});
        byteBuffer.put(new byte[]{(byte) 0, (byte) 0, (byte) 0});



        return byteBuffer.array();
    }

    /**
     * Packet of 0xaa and length 20, then the output of XXTEA.encrypt given the user key and the
     * default key, then the two-byte VerifyCode check over the plain user key. Any exception makes
     * the method return null. That includes a BufferOverflowException if the encrypted block is
     * longer than 16 bytes, or a null check code.
     */
    public synchronized byte[] getWriteUpdateKey(Context context) {
        byte[] s = null;
        try {
            byte[] data = new byte[20];
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            byte[] key = BLEHelperUtility.getInstance().getUserKey(context);


            byteBuffer.put((byte) 0xaa);
            byteBuffer.put((byte) data.length);

            byte[] encryptedData = XXTEA.encrypt(key, BLEHelperUtility.getInstance().getDefaultKey());
            Logger.e(encryptedData.length + " bytes" + " encrypted uuid", new String(Hex.encodeHex(encryptedData)));

            byteBuffer.put(encryptedData);

            byteBuffer.put(VerifyCode.genCode(key));

            s = byteBuffer.array();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * 4-byte packet: command 3, the length, then the two flag bytes from getSetting.
     */
    public synchronized byte[] getWriteDataBandSetting(BandSettings bandsetting) {
        byte[] data = new byte[4];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 3);
        byteBuffer.put((byte) data.length);


        byte[] setting = getSetting(bandsetting);

        byteBuffer.put(setting);


        return byteBuffer.array();
    }

    /**
     * Only the low 8 bits of ScreenTimeOut are sent; for example, 300 becomes 44.
     */
    public synchronized byte[] getWriteDataBandSettingScreenTimeOut(BandSettings bandsetting) {
        byte[] data = new byte[3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 9);
        byteBuffer.put((byte) data.length);

        byteBuffer.put((byte) bandsetting.ScreenTimeOut);

        return byteBuffer.array();
    }

    public synchronized byte[] getWriteDataBandSettingGestureTurnOnScreen(BandSettings bandsetting) {

        byte[] data = new byte[3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 8);
        byteBuffer.put((byte) data.length);

        // 0xff when Gesture equals BandSettings.On and 0 for any other value; the handshake packet
        // uses the same encoding.
        byteBuffer.put((byte) (bandsetting.Gesture == BandSettings.On ? 0xff : 0));

        return byteBuffer.array();
    }

    public synchronized byte[] getWriteDataDNDTimeStartStop(BandSettings bandsetting) {

        byte[] data = new byte[4];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        // Only the header is written, so the two remaining bytes stay zero.
        byteBuffer.put((byte) 4);
        byteBuffer.put((byte) data.length);


        return byteBuffer.array();
    }

    /**
     * Sends the DNDStart and DNDEnd times as hour and minute bytes, converted from the device's
     * zone to GMT. Each "HH:mm" string is set on today's date in the default zone and reformatted
     * in GMT, so today's offset applies. Example in UTC+02:00: 22:30 to 07:00 gives {5, 6, 20, 30,
     * 5, 0}. 01:00 becomes 23:00 of the previous day, and only 23:00 is kept. A string without a
     * colon, or with non-digits, throws.
     */
    public synchronized byte[] getWriteDataSleepTimeStartStop(BandSettings bandsetting) {

        byte[] data = new byte[6];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 5);
        byteBuffer.put((byte) data.length);

        String[] temp = bandsetting.DNDStart.split(":");
        byte[] hrMin1 = {
                (byte) (Integer.parseInt(temp[0]) & 0x00FF),
                (byte) (Integer.parseInt(temp[1]) & 0x00FF)
        };

        Calendar c1 = Calendar.getInstance();
        c1.set(Calendar.HOUR_OF_DAY, hrMin1[0]);
        c1.set(Calendar.MINUTE, hrMin1[1]);

        // Seconds and milliseconds stay at the current time, but the HH:mm pattern drops them.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(tz);
        String gmtTime = sdf.format(c1.getTime());
        String[] temp2 = gmtTime.split(":");
        byte[] hrMin2 = {
                (byte) (Integer.parseInt(temp2[0]) & 0x00FF),
                (byte) (Integer.parseInt(temp2[1]) & 0x00FF)
        };


        String[] temp3 = bandsetting.DNDEnd.split(":");
        byte[] hrMin3 = {
                (byte) (Integer.parseInt(temp3[0]) & 0x00FF),
                (byte) (Integer.parseInt(temp3[1]) & 0x00FF)
        };

        c1.set(Calendar.HOUR_OF_DAY, hrMin3[0]);
        c1.set(Calendar.MINUTE, hrMin3[1]);

        gmtTime = sdf.format(c1.getTime());
        temp3 = gmtTime.split(":");
        byte[] hrMin4 = {
                (byte) (Integer.parseInt(temp3[0]) & 0x00FF),
                (byte) (Integer.parseInt(temp3[1]) & 0x00FF)
        };

        byteBuffer.put(hrMin2);
        byteBuffer.put(hrMin4);


        return byteBuffer.array();
    }


    public synchronized byte[] getWriteDataHandShakeMode(BandSettings bandsetting) {
        byte[] data = new byte[5];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 7);
        byteBuffer.put((byte) data.length);

        byteBuffer.put((byte) (bandsetting.Handshake == BandSettings.On ? 0xff : 0));
        // Constant 100 written as a big-endian short, giving bytes 0x00 0x64.
        byteBuffer.putShort((short) 100);

        return byteBuffer.array();
    }

    public synchronized byte[] getWriteDataFitnessOnOFF(BandSettings bandsetting) {
        byte[] data = new byte[3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 11);
        byteBuffer.put((byte) data.length);

        // The third byte stays zero.
        return byteBuffer.array();
    }

    /**
     * Test mode, DFU and power-off all use command 0x55 and differ only in the third byte: 0x55, 1
     * and 3.
     */
    public synchronized byte[] getWriteDataTestMode() {
        byte[] data = new byte[3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 0x55);
        byteBuffer.put((byte) data.length);

        byteBuffer.put((byte) 0x55);

        return byteBuffer.array();
    }

    public synchronized byte[] getWriteDataDFU() {
        byte[] data = new byte[3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 0x55);
        byteBuffer.put((byte) data.length);

        byteBuffer.put((byte) 1);

        return byteBuffer.array();
    }

    public synchronized byte[] getWriteDataTurnOFF() {
        byte[] data = new byte[3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 0x55);
        byteBuffer.put((byte) data.length);

        byteBuffer.put((byte) 3);

        return byteBuffer.array();
    }

    public synchronized byte[] getWriteDataBandSettingSequenceUI(BandSettings bandsetting) {
        byte[] data = new byte[8];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 10);
        byteBuffer.put((byte) data.length);
        // The menu order must be at most 6 bytes to fit after the header. A longer array makes
        // ByteBuffer throw BufferOverflowException, and a shorter one leaves trailing zeros.
        byteBuffer.put(bandsetting.getMenu().getMenuOrder());
        return byteBuffer.array();
    }

    /**
     * Packs settings into two flag bytes, counting bit 7 as highest. Byte 0: bit 6 do-not-disturb,
     * 5 shake to dismiss, 4 vibration, 3 high brightness, 2 medium brightness (neither bit for
     * other levels), 1 right-hand wrist. Byte 1: bit 7 sleep, 6 24-hour clock, 4 handshake, 3
     * pulse, 2 fast scrolling, 1 normal scrolling. Example: vibration and 24-hour clock alone give
     * {0x10, 0x40}.
     */
    private byte[] getSetting(BandSettings bandsetting) {
        byte[] settings = {0, 0};

        // first byte
        if (bandsetting.DoNotDisturb == BandSettings.On) {
            settings[0] = setBit(settings[0], 6);
        }

        if (bandsetting.ShakeToDismiss == BandSettings.On) {
            settings[0] = setBit(settings[0], 5);
        }

        if (bandsetting.Vibration == BandSettings.On) {
            settings[0] = setBit(settings[0], 4);
        }

        if (bandsetting.Brightness == BandSettings.High) {
            settings[0] = setBit(settings[0], 3);
        }

        if (bandsetting.Brightness == BandSettings.Medium) {
            settings[0] = setBit(settings[0], 2);
        }

        if (bandsetting.WristPlacement == BandSettings.Right_Hand) {
            settings[0] = setBit(settings[0], 1);
        }


        // second byte
        if (bandsetting.Sleep == BandSettings.On) {
            settings[1] = setBit(settings[1], 7);
        }

        if (bandsetting.ClockFormat == BandSettings._24_Hr) {
            settings[1] = setBit(settings[1], 6);
        }

        if (bandsetting.Handshake == BandSettings.On) {
            settings[1] = setBit(settings[1], 4);
        }

        if (bandsetting.Pulse == BandSettings.On) {
            settings[1] = setBit(settings[1], 3);
        }

        if (bandsetting.ScrollingSpeed == BandSettings.fast) {
            settings[1] = setBit(settings[1], 2);
        }

        if (bandsetting.ScrollingSpeed == BandSettings.normal) {
            settings[1] = setBit(settings[1], 1);
        }


        for (int i = 1; i != 256; i = i << 1) {
            if ((settings[1] & i) != 0) {

            }
        }

        return settings;
    }

    /**
     * ORs one bit into the byte; position 7 yields 0x80, which is -128 as a signed byte.
     */
    private byte setBit(byte data, int posn) {
        return (byte) ((1 << posn) | data);

    }

    /**
     * 7-byte query carrying the GMT year modulo 100, month, day, hour and minute of an
     * epoch-millisecond timestamp. Example: 0 gives {0x0d, 7, 70, 1, 1, 0, 0}.
     */
    public byte[] getQueryWrongData(long oldDataTimeStamp) {
        byte[] data = new byte[7];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        byteBuffer.put((byte) 0x0d);
        byteBuffer.put((byte) data.length);

        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(oldDataTimeStamp);

        int year = c.get(Calendar.YEAR) % 100;

        byteBuffer.put((byte) year);
        byteBuffer.put((byte) (c.get(Calendar.MONTH) + 1));
        byteBuffer.put((byte) c.get(Calendar.DATE));
        byteBuffer.put((byte) c.get(Calendar.HOUR_OF_DAY));
        byteBuffer.put((byte) c.get(Calendar.MINUTE));


        return byteBuffer.array();
    }

}
