/*
 * Connection outcome callback: success, failed connection or failed authentication, without
 * payload.
 */
package com.tallavik.android.nabu.listeners;

public interface BLEConnectionCallback {
	void onConnectionSuccess();

	void onConnectionFailed();

	void onAuthenticationFailed();
}
