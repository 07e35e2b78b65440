/*
 * Write outcome callback with separate success and failure methods, no data.
 */
package com.tallavik.android.nabu.listeners;

public interface BLEWriteCallback {

	void onWriteSuccess();

	void onWriteFailed();
}
