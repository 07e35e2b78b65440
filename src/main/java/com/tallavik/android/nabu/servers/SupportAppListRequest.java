/*
 * Fetches the list of supported applications with a GET and returns it to the callback as a list.
 * Unlike most requests here, it does not override getHeaders. The response must be a JSON array of
 * NabuApplication objects. Any parse failure or network error reaches onRequestFailed.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.SupportedAppListRequestCallback;
import com.tallavik.android.nabu.models.NabuApplication;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.Arrays;

public class SupportAppListRequest extends BaseRequest
{
	private final static String URL = "https://misoapps.razersynapse.com/apps";
	
	public SupportAppListRequest(final Context context, final SupportedAppListRequestCallback callback)
	{
		super(context, Method.GET, URL, new Response.Listener<String>()
		{

			@Override
			public void onResponse(String response)
			{
				ObjectMapper mapper = new ObjectMapper();
				
				try
				{
					// An empty array yields an empty list, still reported as success.
					// Arrays.asList returns a fixed-size list backed by the array.
					NabuApplication[] nabus = mapper.readValue(response, NabuApplication[].class);
					callback.onRequestSuccess(Arrays.asList(nabus));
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
	}

}
