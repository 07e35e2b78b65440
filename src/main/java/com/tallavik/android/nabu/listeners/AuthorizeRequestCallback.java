/*
 * Callback delivering a Token from an authorize request, or an error string.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.android.nabu.models.Token;

public interface AuthorizeRequestCallback extends RequestCallback<Token> {
}
