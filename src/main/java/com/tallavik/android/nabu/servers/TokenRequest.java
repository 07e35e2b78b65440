/*
 * Sends a POST to the token endpoint carrying a device uuid and token, and hands the parsed Token
 * or an error message to a TokenCallback. The constructor gives BaseRequest two listeners: a
 * success one that parses the body in processToken, and an error one that turns the VolleyError
 * into a message. getParams and getHeaders supply the body fields and headers when the request is
 * sent. Every failure ends in onRequestFailed with a message from
 * ErrorHandler.getAuthErrorMessage.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.TokenCallback;
import com.tallavik.android.nabu.models.Token;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TokenRequest extends BaseRequest {
	private static final String URL = "https://oauth2.fitband.example/token";
	private final String CLIENT_ID = "client_id", GRANT_TYPE = "grant_type",
			REFRESH_TOKEN = "refresh_token";
	/**
	 * Kept only so getParams can send them. They are set after super returns, and are read only
	 * later, when the request body is built.
	 */
	String uuid, token;
	public TokenRequest(Context context, String uuid, String token, final TokenCallback callback) {
		super(
				context,
				Method.POST,
				URL,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						processToken(context,callback,response);
					}

				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(
								context, error));
					}
				});
		this.uuid = uuid;
		this.token = token;
	}

	/**
	 * Static because it is called from listeners built inside the super(...) arguments, where no
	 * instance members can be used yet.
	 */
	private static void processToken(Context context,
			final TokenCallback callback, String response) {
		ObjectMapper mapper = new ObjectMapper();
		// Every catch branch reports the same way. This covers a null or unparseable response, and
		// also any exception thrown by onRequestSuccess itself, which is then reported as a
		// failure.
		try {
			Token token = mapper
					.readValue(response,Token.class);

			callback.onRequestSuccess(token);
		} catch (JsonParseException e) {
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		} catch (JsonMappingException e) {
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		} catch (IOException e) {
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		} catch (NullPointerException e) {
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		} catch (Exception e) {
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		}
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// A new map on each call with six fields: three fixed values, the uuid and token from the
		// constructor, and the scope.
		Map<String, String> params = new HashMap<String, String>();
		params.put(GRANT_TYPE, "password");
		params.put(REFRESH_TOKEN, "1");
		params.put(CLIENT_ID, "YOUR_CLIENT_ID");
		params.put("uuid", uuid);
		params.put("token", token);
        params.put("scope", "fitness");
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers come from ServerUtility.getFormHeaders, matching the form fields that getParams
        // returns.
        return ServerUtility.getFormHeaders();
    }
}
