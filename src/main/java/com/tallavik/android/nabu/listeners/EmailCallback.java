package com.tallavik.android.nabu.listeners;

/**
 * Callback delivering a String on success, or an error string on failure.
 */
public interface EmailCallback extends RequestCallback<String> {
}
