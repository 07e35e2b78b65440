/*
 * Downloads the stored application settings for one band with an authenticated GET and hands them
 * to the callback as an SnsAppList. The response is logged first and must be a JSON array of
 * SnsApplication objects. Jackson binds it to an array, which is then wrapped in a list. Network
 * errors and Jackson parse errors both reach onRequestFailed, and a network error's trace is also
 * printed.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.NabuQuerySettingCallback;
import com.tallavik.android.nabu.models.SnsAppList;
import com.tallavik.android.nabu.models.SnsApplication;
import com.tallavik.android.nabu.utilities.ErrorHandler;
import com.tallavik.android.nabu.utilities.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class NabuQuerySettingRequest extends BaseRequest
{
	private static final String URL = "https://nabu.razersynapse.com/api/setting/";

	public NabuQuerySettingRequest(final Context context, String bandId,
			final NabuQuerySettingCallback callback)
	{
		super(context, Method.GET, URL + bandId + ".json", new Response.Listener<String>()
		{

			@Override
			public void onResponse(String response)
			{
				Logger.e(response);
				ObjectMapper m = new ObjectMapper();
				try
				{
					// An empty JSON array "[]" yields an empty list, which still counts as
					// success.
					SnsApplication[] appList = m.readValue(response, SnsApplication[].class);
					SnsAppList snsAppList = new SnsAppList();
					// Arrays.asList gives a fixed-size list backed by the array, so callers cannot
					// add or remove entries.
					snsAppList.appList = Arrays.asList(appList);
					callback.onRequestSuccess(snsAppList);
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
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error)
			{
				callback.onRequestFailed(ErrorHandler.getErrorMessage(context,error));
				error.printStackTrace();
			}
		});
		// Logs the full request URL once the request is built.
		Logger.e(URL + bandId + ".json");
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return ServerUtility.getGeneralEmilyRequestHeaders(mContext.get(), ServerUtility.CONTENT_TYPE_JSON);
	}
}
