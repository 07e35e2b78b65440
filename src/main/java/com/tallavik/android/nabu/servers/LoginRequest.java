/*
 * Exchanges a user uuid and auth token at the token endpoint by POSTing a password-grant form. The
 * response body is never read: any successful response calls onRequestSuccess(null), and errors go
 * to onRequestFailed. Unlike the authenticated requests, the headers carry only the form
 * Content-Type and no Authorization.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.listeners.LoginRequestCallback;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends BaseRequest
{
	private final static String URL = "https://nabu.razersynapse.com/token";
	private final static String GRANT_TYPE = "grant_type";
	private final static String UUID = "uuid";
	private final static String TOKEN = "token";
	private final static String CLIENT_ID = "client_id";
	private final static String REFRESH_TOKEN = "refresh_token";
	String uuid = "";
	String authToken = "";

	public LoginRequest(final Context context, String u, String at,
			final LoginRequestCallback callback)
	{
		super(context, Method.POST, URL, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String result)
			{
				callback.onRequestSuccess(null);
			}
		}, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			callback.onRequestFailed(ErrorHandler.getErrorMessage(context,error));
		}
	});
		// Stored after super, so getParams sends these values when Volley builds the body.
		uuid = u;
		authToken = at;
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError
	{
		Map<String, String> params = new HashMap<>();
		// The grant type, client id and refresh flag are fixed; only uuid and token change per
		// call.
		params.put(GRANT_TYPE, "password");
		params.put(UUID, uuid);
		params.put(TOKEN, authToken);
		params.put(CLIENT_ID, "nabu_utility");
		params.put(REFRESH_TOKEN, "1");

		return params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return ServerUtility.getFormHeaders();
	}
}
