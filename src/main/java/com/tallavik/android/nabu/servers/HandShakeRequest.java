/*
 * Sends a form-encoded POST carrying two band ids and reports whether the server accepted them.
 * The constructor wires the parsing listener and stores the ids. Volley later takes the body from
 * getParams and the authenticated headers from getHeaders. The listener then maps the reply to
 * HandshakeResponse and passes status == 1 to the callback.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.HandShakeRequestCallback;
import com.tallavik.android.nabu.models.HandshakeResponse;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HandShakeRequest extends BaseRequest
{
	private final static String URL = "https://nabu.razersynapse.com/api/handshake";
	private final static String BAND_ID1 = "band_id1";
	private final static String BAND_ID2 = "band_id2";

	/**
	 * Filled only after super returns; getParams reads them when Volley builds the body.
	 */
	String bandId1 = "";
	String bandId2 = "";

	public HandShakeRequest(final Context context, String bId1, String bId2, final HandShakeRequestCallback callback)
	{
		super(context, Method.POST, URL, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String result)
			{
				ObjectMapper m = new ObjectMapper();
				try
				{
					HandshakeResponse nabuStatus = m.readValue(result, HandshakeResponse.class);
					// Any status other than 1 is still reported through onRequestSuccess, with
					// false.
					callback.onRequestSuccess(nabuStatus.status == 1);
				}
				catch (JsonParseException e)
				{
					callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
				}
				catch (JsonMappingException e)
				{
					callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
				}
				catch (IOException e)
				{
					callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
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
		bandId1 = bId1;
		bandId2 = bId2;
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError
	{
		Map<String, String> params = new HashMap<>();
		params.put(BAND_ID1, bandId1);
		params.put(BAND_ID2, bandId2);
		return params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		// Throws AuthFailureError when no user is signed in, which fails the request before it is
		// sent.
		return ServerUtility.getGeneralEmilyRequestHeaders(mContext.get(), ServerUtility.CONTENT_TYPE_URLENCODED);
	}
}
