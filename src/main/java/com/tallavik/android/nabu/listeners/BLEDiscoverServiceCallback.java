/*
 * Callback telling whether service discovery succeeded or failed, carrying no data.
 */
package com.tallavik.android.nabu.listeners;

public interface BLEDiscoverServiceCallback {
	void onDiscoverySuccess();

	void onDiscoveryFailed();
}
