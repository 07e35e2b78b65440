/*
 * Gives the BLE code the band's service and characteristic UUIDs, builds the reply to an
 * authentication challenge, decrypts band payloads with the default or user key, and appends raw
 * band data to cache files. It is a lazy singleton with no state of its own, so every method
 * depends only on its arguments and stored preferences. Both keys are 16 bytes long.
 */
package com.tallavik.android.nabu.utilities;

import android.content.Context;

import com.tallavik.android.nabu.db.SharedPrefHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

/**
 * The band's GATT layout, its keys and the authentication answer.
 * Challenge read from UUID_AUTH: mode, length 0x12, 16-byte nonce; mode 0x55 = the band holds
 * only the default key, 0xAA = it holds a user key. Answer: mode, 0x12, the nonce encrypted
 * with the key of that mode. The user key is the MD5 of the user's id (pref "UUID").
 */
public class BLEHelperUtility {

    public static final UUID UUID_NABU_SERVICE = Constants.NABU_UUID;
    /**
     * Each of these is a 16-bit id placed in the standard Bluetooth base UUID.
     */
    public static final UUID UUID_AUTH = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SETTING = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FITNESS = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SLEEP = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    /**
     * 0x180A is the standard Bluetooth Device Information service.
     */
    public static final UUID UUID_MANUFACTURER = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_MANUFACTURER_DATA = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor; writing it turns on
     * notifications or indications for its characteristic.
     */
    public static final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte MODE_DEFAULT_KEY = (byte) 0x55;
    public static final byte MODE_USER_KEY = (byte) 0xaa;

    /**
     * 16 ASCII bytes, the same length as the MD5 user key.
     */
    private static final byte[] DEFAULT_KEY = "Nabu-Default-Key".getBytes(StandardCharsets.US_ASCII);

    private static BLEHelperUtility instance = null;

    private BLEHelperUtility() {
    }

    public static synchronized BLEHelperUtility getInstance() {
        if (instance == null) {
            instance = new BLEHelperUtility();
        }
        return instance;
    }

    public byte[] getDefaultKey() {
        // A copy, so a caller that changes the array cannot change the shared key.
        return DEFAULT_KEY.clone();
    }

    public byte[] getUserKey(Context context) {
        String userId = SharedPrefHelper.getStringData(context, "UUID");
        try {
            // MD5 yields 16 bytes whatever the length of the id.
            return MessageDigest.getInstance("MD5").digest(userId.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public byte[] getBleAuthenticationData(Context context, byte[] challenge) {
        // Only 0xAA selects the user key; 0x55 or any other mode byte falls back to the default
        // key.
        byte[] key = challenge[0] == MODE_USER_KEY ? getUserKey(context) : getDefaultKey();
        // For an 18-byte challenge, bytes 0 and 1 (mode and length) are kept from the clone and
        // bytes 2 to 17 are replaced by the encrypted nonce.
        byte[] answer = challenge.clone();
        byte[] nonce = XXTEA.encrypt(Arrays.copyOfRange(challenge, 2, challenge.length), key);
        System.arraycopy(nonce, 0, answer, 2, nonce.length);
        return answer;
    }

    public byte[] decrypt(Context context, boolean isCurrent, byte[] payload) {
        // isCurrent picks the user key; otherwise the default key is used.
        return XXTEA.decrypt(payload, isCurrent ? getUserKey(context) : getDefaultKey());
    }

    /**
     * synchronized so two writers never interleave bytes in the same file.
     */
    public synchronized void saveFile(Context context, String type, String deviceId, byte[] data) {
        File dir = new File(context.getCacheDir().getAbsolutePath() + "/nabu_data");
        dir.mkdirs();
        // Opened in append mode: each call adds to cache/nabu_data/<type>_<deviceId>.bin, and a
        // failure is only logged, dropping that data.
        try (FileOutputStream out = new FileOutputStream(new File(dir, type + "_" + deviceId + ".bin"), true)) {
            out.write(data);
        } catch (IOException e) {
            Logger.e("saveFile", e.getMessage());
        }
    }
}
