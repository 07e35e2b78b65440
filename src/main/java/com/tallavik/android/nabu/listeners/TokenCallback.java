/*
 * Callback delivering a Token on success, or an error string on failure.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.android.nabu.models.Token;

public interface TokenCallback extends RequestCallback<Token> {
}
