/*
 * Raised when a request fails because the user's token is no longer valid.
 */
package com.tallavik.synapsesdk;

public class InvalidTokenException extends Exception {

	private static final long serialVersionUID = 1798773417025135315L;

	InvalidTokenException()
	{
		super("The user token is invalid or expired");
	}
}
