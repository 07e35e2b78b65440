/*
 * Trades a refresh token for a new Token by POSTing a refresh_token grant form. The constructor
 * wires the listeners and stores the app id and token. getParams builds the form from them when
 * Volley sends the request, and processToken binds the reply to Token. Unlike the other requests,
 * failures are turned into messages by ErrorHandler.getAuthErrorMessage, and the headers carry
 * only the form Content-Type.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.TokenRefreshCallback;
import com.tallavik.android.nabu.models.Token;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TokenRefreshRequest extends BaseRequest
{
	private final static String URL = "https://nabu.razersynapse.com/token";
	private final static String GRANT_TYPE = "grant_type";
	private final static String REFRESH_TOKEN = "refresh_token";
	private final static String CLIENT_ID = "client_id";
	/**
	 * Set after super returns and read by getParams when the body is built.
	 */
	String token;
	String appId;

	public TokenRefreshRequest(final Context context, String nabuAppId,
			String refreshToken, final TokenRefreshCallback callback)
	{
		super(context, Method.POST, URL,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String result)
					{
						// processToken is static because this listener is created inside the super
						// call, where it has no enclosing instance whose methods it could call.
						processToken(context, callback, result);
					}
				}, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError error)
					{
						callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context,error));
					}
				});
		appId = nabuAppId;
		token = refreshToken;
	}

	private static void processToken(Context context,
			TokenRefreshCallback callback, String response)
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			Token token = mapper.readValue(response, Token.class);
			callback.onRequestSuccess(token);
		}
		catch (JsonParseException e)
		{
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		}
		catch (JsonMappingException e)
		{
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		}
		catch (IOException e)
		{
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		}
		catch (NullPointerException e)
		{
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		}
		catch(Exception e)
		{
			callback.onRequestFailed(ErrorHandler.getAuthErrorMessage(context, e));
		}
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError
	{
		Map<String, String> params = new HashMap<>();
		params.put(GRANT_TYPE, "refresh_token");
		params.put(REFRESH_TOKEN, token);
		// client_id is the app id passed in, not a fixed value as in LoginRequest.
		params.put(CLIENT_ID, appId);

		return params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return ServerUtility.getFormHeaders();
	}
}
