/*
 * Token revoke callback with a Boolean success value or an error string.
 */
package com.tallavik.android.nabu.listeners;

public interface RevokeTokenRequestCallback extends RequestCallback<Boolean> {
}
