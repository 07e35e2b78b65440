/*
 * Read outcome callback: success passes the bytes read, failure passes nothing.
 */
package com.tallavik.android.nabu.listeners;

public interface BLEReadCallback {
	void onReadSuccess(byte[] data);

	void onReadFailed();
}
