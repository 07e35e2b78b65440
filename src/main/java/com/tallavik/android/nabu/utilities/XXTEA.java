package com.tallavik.android.nabu.utilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * XXTEA block cipher with a 16-byte key, little-endian words. The output is as long as the
 * input, so a 16-byte key wrapped with it still fits the band's 20-byte packet.
 * Data must be a multiple of 4 bytes and at least 8 bytes long, else null is returned.
 */
public class XXTEA {

    private static final int DELTA = 0x9E3779B9;

    public static byte[] encrypt(byte[] data, byte[] key) {
        int[] v = toInts(data);
        int[] k = toInts(key);
        if (v == null || k == null || k.length != 4) {
            return null;
        }
        int n = v.length;
        // Round count falls as the block grows: 8 bytes (n = 2) gives 32 rounds, 16 bytes gives
        // 19, and 20 bytes gives 16.
        int rounds = 6 + 52 / n;
        int sum = 0;
        // z starts as the last word because the first step mixes v[0] with its left neighbour,
        // which wraps round to v[n - 1].
        int z = v[n - 1];
        while (rounds-- > 0) {
            sum += DELTA;
            // e and the low bits of p choose which of the four key words mx uses.
            int e = (sum >>> 2) & 3;
            for (int p = 0; p < n; p++) {
                int y = v[(p + 1) % n];
                z = v[p] += mx(sum, y, z, p, e, k);
            }
        }
        return toBytes(v);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        int[] v = toInts(data);
        int[] k = toInts(key);
        if (v == null || k == null || k.length != 4) {
            return null;
        }
        int n = v.length;
        int rounds = 6 + 52 / n;
        // Starts at the sum encryption reached after its last round. Int overflow wraps the same
        // way in both directions.
        int sum = rounds * DELTA;
        // y starts as v[0], the wrapped right neighbour of the last word, which is undone first.
        int y = v[0];
        while (rounds-- > 0) {
            int e = (sum >>> 2) & 3;
            for (int p = n - 1; p >= 0; p--) {
                int z = v[(p + n - 1) % n];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            sum -= DELTA;
        }
        return toBytes(v);
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] toInts(byte[] data) {
        if (data == null || data.length < 8 || data.length % 4 != 0) {
            return null;
        }
        int[] words = new int[data.length / 4];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(words);
        return words;
    }

    private static byte[] toBytes(int[] words) {
        ByteBuffer buffer = ByteBuffer.allocate(words.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asIntBuffer().put(words);
        return buffer.array();
    }
}
