/*
 * Band request callback whose success value is Boolean, failure an error string.
 */
package com.tallavik.android.nabu.listeners;

public interface BandRequestCallback extends RequestCallback<Boolean> {
}
