/*
 * Maps exceptions from Volley requests to short upper-case error labels. getErrorMessage first
 * tries to read a reason string from the HTTP response body, then checks the exception's Volley
 * subtype, and uses the parsed reason only when no subtype matched. getAuthErrorMessage checks
 * subtypes first and parses the body only as a last resort. Both methods are static synchronized,
 * so calls share the class lock and run one at a time, and both fall back to UNKNOWN ERROR.
 */
package com.tallavik.android.nabu.utilities;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.models.AuthError;

import java.io.IOException;

public final class ErrorHandler {
	private final static String CONNECTION_ERROR = "CONNECTION ERROR";
	private final static String REQUEST_TIMEDOUT = "REQUEST TIMEDOUT";
	private final static String PARSING_FAILED = "PARSING FAILED";
	private final static String AUTHENTICATION_FAILED = "AUTHENTICATION FAILED";
	private final static String SERVER_ERROR = "SERVER ERROR";
	private final static String NETWORK_ERROR = "NETWORK ERROR";
	private final static String AUTHORIZATION_FAILED = "AUTHORIZATION FAILED";
	private final static String INVALID_TOKEN = "INVALID TOKEN";
	private final static String INVALID_ARGUMENT = "INVALID ARGUMENT";
	private final static String UNKNOWN_ERROR = "UNKNOWN ERROR";

	public synchronized static String getErrorMessage(Context context,
			Exception error) {
		if (error != null) {
			try {
				// Stays empty unless a response body is parsed, so a non-Volley exception matches
				// no reason below and ends at UNKNOWN ERROR.
				String msg = "";
				if (error instanceof VolleyError) {
					VolleyError volleyError = (VolleyError) error;
					if (volleyError.networkResponse != null) {
						// Decodes the body bytes with the platform default charset before handing
						// the text to Jackson.
						String errorJson = new String(
								volleyError.networkResponse.data);
						ObjectMapper mapper = new ObjectMapper();
						try {
							try {
								Logger.e(errorJson);
								// The body is first read as a JSON array of Error objects, and
								// only the first element's errorMessage is kept. An empty array
								// throws when indexed, and the outer catch absorbs it, leaving msg
								// empty.
								com.tallavik.android.nabu.models.Error[] errorObjects = mapper.readValue(errorJson,
										com.tallavik.android.nabu.models.Error[].class);
								if (errorObjects != null) {
									msg = errorObjects[0].errorMessage;
								}

							} catch (JsonMappingException e) {
								// Fall back to the OAuth-style error body
								e.printStackTrace();
								// Reached when the body does not map to that array, for example a
								// single JSON object; a failure here lands in the outer catch.
								AuthError authError = mapper.readValue(errorJson,
										AuthError.class);
								msg = authError.errorDesc;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Runs whichever parsing path was taken; it is silent unless Logger
							// logging is enabled.
							Logger.e("error", msg);
						}
					} else if (!(error instanceof TimeoutError || error instanceof NoConnectionError)) {
						// A Volley error with no response that is neither a timeout nor a missing
						// connection returns at once; those two kinds go on to their own checks
						// below.
						return NETWORK_ERROR;
					}
				}

				// NoConnectionError is a subtype of NetworkError in Volley, so it is excluded here
				// to reach its own CONNECTION ERROR branch. Because these type checks come before
				// the reason checks, an AuthFailureError returns AUTHENTICATION FAILED even if its
				// body said invalid_token.
				if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
					return NETWORK_ERROR;

				} else if (error instanceof ServerError) {
					return SERVER_ERROR;

				} else if (error instanceof NoConnectionError) {
					return CONNECTION_ERROR;

				} else if (error instanceof TimeoutError) {
					return REQUEST_TIMEDOUT;

				} else if (error instanceof AuthFailureError) {
					return AUTHENTICATION_FAILED;

				} else if (error instanceof ParseError) {
					return PARSING_FAILED;
				} else {
					try {
						// Reached only for exceptions matching none of the subtypes, such as a
						// plain VolleyError with a response. Reasons are matched
						// case-insensitively, and an unrecognised reason falls through to UNKNOWN
						// ERROR.
						if (msg.equalsIgnoreCase("access_denied")) {
							return INVALID_TOKEN;
						} else if (msg.equalsIgnoreCase("invalid_token")) {
							return INVALID_TOKEN;
						} else if (msg.equalsIgnoreCase("invalid_scope")) {
							return "INVALID SCOPE";
						} else if (msg.equalsIgnoreCase("invalid_request")) {
							return SERVER_ERROR;
						} else if (msg.equalsIgnoreCase("unauthorized_client")) {
							return SERVER_ERROR;
						} else if (msg
								.equalsIgnoreCase("unsupported_response_type")) {
							return SERVER_ERROR;
						} else if (msg.equalsIgnoreCase("access_denied")) {
							return SERVER_ERROR;
						} else if (msg
								.equalsIgnoreCase("unsupported_response_type")) {
							return SERVER_ERROR;
						} else if (msg.equalsIgnoreCase("server_error")) {
							return SERVER_ERROR;
						} else if (msg.equalsIgnoreCase("temporarily_unavailable")) {
							return SERVER_ERROR;
						}
					} catch (NullPointerException e) {
						// msg is null when the parsed field was null; the exception is swallowed
						// and the method returns UNKNOWN ERROR.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any other failure is turned into UNKNOWN ERROR instead of propagating.
				return UNKNOWN_ERROR;
			}
		}
		return UNKNOWN_ERROR;
	}

	public synchronized static String getAuthErrorMessage(Context context,
			Exception error) {
		if (error != null) {
			// The stack trace is printed for every non-null error before it is classified.
			error.printStackTrace();

			if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
				return NETWORK_ERROR;

			} else if (error instanceof ServerError) {
				return SERVER_ERROR;

			} else if (error instanceof NoConnectionError) {
				return CONNECTION_ERROR;

			} else if (error instanceof TimeoutError) {
				return REQUEST_TIMEDOUT;

			} else if (error instanceof AuthFailureError) {
				return AUTHENTICATION_FAILED;

			} else if (error instanceof ParseError) {
				return PARSING_FAILED;

			} else {
				// Only a VolleyError of no matched subtype that carries a response gets here. The
				// body is read as a JSON array of AuthError, and the first element's errorDesc is
				// used as the reason code.
				if (error instanceof VolleyError
						&& ((VolleyError) error).networkResponse != null) {
					VolleyError volleyError = (VolleyError) error;
					String errorJson = new String(
							volleyError.networkResponse.data);
					ObjectMapper mapper = new ObjectMapper();

					try {
						AuthError[] errors = mapper.readValue(errorJson,
								AuthError[].class);
						String statusCode = errors[0].errorDesc;

						// Known codes map to INVALID TOKEN, INVALID SCOPE or SERVER ERROR. A parse
						// failure, a null errorDesc or an unknown code ends at UNKNOWN ERROR
						// below.
						if (statusCode.equalsIgnoreCase("access_denied")) {
							return INVALID_TOKEN;
						} else if (statusCode.equalsIgnoreCase("invalid_token")) {
							return INVALID_TOKEN;
						} else if (statusCode.equalsIgnoreCase("invalid_scope")) {
							return "INVALID SCOPE";
						} else if (statusCode
								.equalsIgnoreCase("invalid_request")) {
							return SERVER_ERROR;
						} else if (statusCode
								.equalsIgnoreCase("unauthorized_client")) {
							return SERVER_ERROR;
						} else if (statusCode
								.equalsIgnoreCase("unsupported_response_type")) {
							return SERVER_ERROR;
						} else if (statusCode.equalsIgnoreCase("access_denied")) {
							return SERVER_ERROR;
						} else if (statusCode
								.equalsIgnoreCase("unsupported_response_type")) {
							return SERVER_ERROR;
						} else if (statusCode.equalsIgnoreCase("server_error")) {
							return SERVER_ERROR;
						} else if (statusCode
								.equalsIgnoreCase("temporarily_unavailable")) {
							return SERVER_ERROR;
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return UNKNOWN_ERROR;
	}
}
