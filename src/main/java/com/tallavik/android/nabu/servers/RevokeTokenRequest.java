/*
 * Revokes a refresh token by sending it as a query parameter in a GET. The response body is
 * ignored, so any successful response reports true.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.listeners.RevokeTokenRequestCallback;
import com.tallavik.android.nabu.utilities.ErrorHandler;

public class RevokeTokenRequest extends BaseRequest
{
	private final static String URL = "https://oauth2.razersynapse.com/revoke";

	public RevokeTokenRequest(final Context context, String token,
			final RevokeTokenRequestCallback callback)
	{
		super(context, Method.GET, URL + "?refresh_token=" + token,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String result)
					{
						// The try covers only the callback, so an exception thrown inside
						// onRequestSuccess is turned into an onRequestFailed call.
						try
						{
							callback.onRequestSuccess(true);
						}
						catch (Exception e)
						{
							callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
						}

					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error));
					}
				});
	}
}
