/*
 * Generic result callback: success hands over a value of type T, failure an error string.
 */
package com.tallavik.android.nabu.listeners;

public interface RequestCallback<T> {
	void onRequestSuccess(T value);

	void onRequestFailed(String error);
}
