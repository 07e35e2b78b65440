/*
 * Device token request callback: Boolean on success, error string on failure.
 */
package com.tallavik.android.nabu.listeners;

public interface DeviceTokenRequestCallback extends RequestCallback<Boolean> {
}
