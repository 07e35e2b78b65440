/*
 * Failed login or registration, carrying the server's error codes and message.
 */
package com.tallavik.synapsesdk;

import com.tallavik.synapsesdk.cop.CopResponse;

public class AuthenticationException extends CopException {

	private static final long serialVersionUID = -950171774250886835L;

	AuthenticationException(CopResponse response)
	{
		super(response);
	}
}
