/*
 * Handshake request callback with a Boolean success value or an error string.
 */
package com.tallavik.android.nabu.listeners;

public interface HandShakeRequestCallback extends RequestCallback<Boolean> {
}
