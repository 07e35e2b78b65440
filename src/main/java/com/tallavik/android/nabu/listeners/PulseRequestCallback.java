/*
 * Pulse request callback: a Boolean success value or an error string.
 */
package com.tallavik.android.nabu.listeners;

public interface PulseRequestCallback extends RequestCallback<Boolean> {
}
