/*
 * Posts one band id plus an array of other band ids as a form, and reports whether the server's
 * status is 1. The constructor builds the listeners and stores the ids. Volley then calls
 * getParams for the body, where the array is joined with commas, and getHeaders for the
 * authenticated headers. Parse failures are reported to the callback, and their traces printed.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.PulseRequestCallback;
import com.tallavik.android.nabu.models.NabuStatus;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PulseRequest extends BaseRequest
{
	private final static String URL = "https://nabu.razersynapse.com/api/pulse.json";
	/**
	 * Assigned after super returns; getParams reads them when Volley builds the body.
	 */
	String bandId1 = "";
	String[] bandIds = null;

	public PulseRequest(final Context context, String id1, String[] id2, final PulseRequestCallback callback)
	{
		super(context, Method.POST, URL, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String result)
			{
				ObjectMapper m = new ObjectMapper();
				try
				{
					NabuStatus nabuStatus = m.readValue(result, NabuStatus.class);
					// A parsed reply whose status is not 1 still calls onRequestSuccess, with
					// false.
					callback.onRequestSuccess(nabuStatus.status == 1);
				}
				catch (JsonParseException e)
				{
					callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
					e.printStackTrace();
				}
				catch (JsonMappingException e)
				{
					callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
					e.printStackTrace();
				}
				catch (IOException e)
				{
					callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
					e.printStackTrace();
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
		bandId1 = id1;
		bandIds = id2;
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError
	{
		Map<String, String> params = new HashMap<>();
		params.put("band_id1", bandId1);
		// Joins the array in order, so {"a", "b", "c"} becomes "a,b,c" and a one-element array
		// gives just that id.
		params.put("band_id2", TextUtils.join("," , bandIds));
		return params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return ServerUtility.getGeneralEmilyRequestHeaders(mContext.get(), ServerUtility.CONTENT_TYPE_URLENCODED);
	}
}
