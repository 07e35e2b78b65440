/*
 * Derives a two-byte check code from the first 16 bytes of a key: even-index bytes are XORed into
 * 85 and odd-index bytes into -86. A null key, or one shorter than 16 bytes, throws inside the try
 * and gives null.
 */
package com.tallavik.android.nabu.utilities;

public class VerifyCode {
    public static byte[] genCode(byte[] key) {
        try {
            byte[] data = new byte[] { 85, -86 };
            for (int i = 0; i < 8; ++i) {
                data[0] ^= key[i * 2];
                data[1] ^= key[i * 2 + 1];
            }
            Logger.e("Verify Code("+data.length+" bytes)", Utility.getString(data));
            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
