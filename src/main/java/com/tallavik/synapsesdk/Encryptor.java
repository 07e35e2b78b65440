/*
 * Turns a string into base64 text and back with AES-128 in CBC mode. Encrypt prefixes the cipher
 * text with a fresh random IV and Decrypt splits it off again. Both get their cipher from
 * GetCipher with the same derived key.
 */
package com.tallavik.synapsesdk;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved login data: AES with a key derived from a constant, the random IV before the cipher text, in base64.
 */
class Encryptor
{
	private static final String KEY = "com.tallavik.synapsesdk.Authentication";

	static String Encrypt(String text) throws Exception
	{
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = GetCipher(Cipher.ENCRYPT_MODE, iv);
		byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
		// The layout is IV, then cipher text. A 5-byte text pads to one 16-byte block, giving 32
		// bytes and 44 base64 characters.
		byte[] out = new byte[iv.length + data.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(data, 0, out, iv.length, data.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	static String Decrypt(String text) throws Exception
	{
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = GetCipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(in, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}

	private static Cipher GetCipher(int mode, byte[] iv) throws Exception
	{
		// SHA-256 gives 32 bytes, and only the first 16 are used as the key.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
