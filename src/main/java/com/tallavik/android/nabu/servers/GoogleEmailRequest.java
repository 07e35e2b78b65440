/*
 * Fetches the signed-in account's profile with a GET that carries the access token in the query
 * string, then gives the first listed email address to the callback. Malformed JSON and network
 * errors both go to onRequestFailed.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.listeners.EmailCallback;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleEmailRequest extends BaseRequest
{
	private final static String URL = "https://www.googleapis.com/plus/v1/people/me?access_token=";

	public GoogleEmailRequest(final Context context, String token, final EmailCallback callback)
	{
		super(context, Method.GET, URL + token, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String result)
			{
				String email = null;
				try
				{
					// Takes "value" from element 0 of "emails". A missing key or an empty array
					// throws JSONException, while a missing "value" yields "" from optString.
					email = new JSONObject(result).getJSONArray("emails").getJSONObject(0).optString("value");
					callback.onRequestSuccess(email);
				}
				catch (JSONException e)
				{
					callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError result)
			{
				callback.onRequestFailed(ErrorHandler.getErrorMessage(context, result));
			}
		});
	}
}
