/*
 * Login request callback delivering a Token on success, an error string on failure.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.android.nabu.models.Token;

public interface LoginRequestCallback extends RequestCallback<Token> {
}
