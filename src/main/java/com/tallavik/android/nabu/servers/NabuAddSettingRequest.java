/*
 * Uploads a list of application settings for one uuid as a JSON array in a PUT, and reports
 * whether the server accepted it. The static getJsonRequestBody serializes the list before the
 * superclass is built. The JSON reply is re-read into NabuStatus, and status == 1 becomes the
 * boolean passed to onRequestSuccess. Headers carry the JSON Content-Type and the signed-in user's
 * Authorization.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.NabuAddSettingCallback;
import com.tallavik.android.nabu.models.NabuStatus;
import com.tallavik.android.nabu.models.SnsApplication;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NabuAddSettingRequest extends BaseJsonArrayRequest
{
	private static final String URL = "https://nabu.razersynapse.com/api/setting/";

	public NabuAddSettingRequest(final Context context, String uuid,
			List<SnsApplication> apps, final NabuAddSettingCallback callback)
	{
		// The uuid goes into the path, so a uuid "abc" ends the path with "abc.json".
		super(context, Method.PUT, URL + uuid + ".json", getJsonRequestBody(apps), new Response.Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response)
			{
				ObjectMapper m = new ObjectMapper();
				try
				{
					// The already parsed JSONObject is turned back into text so Jackson can bind
					// it to NabuStatus.
					NabuStatus nabuStatus = m.readValue(response.toString(), NabuStatus.class);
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
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onRequestFailed(ErrorHandler.getErrorMessage(context,error));
			}
		});
	}

	/**
	 * Static because it runs as a super argument, where instance members cannot yet be used. An
	 * empty list serializes to "[]". On a JsonProcessingException the trace is printed and null
	 * becomes the body.
	 */
	protected static String getJsonRequestBody(List<SnsApplication> apps)
	{
		ObjectMapper mapper = new ObjectMapper();
		String requestBody = null;
		try
		{
			requestBody = mapper.writeValueAsString(apps);
		}
		catch (JsonProcessingException e)
		{
			e.printStackTrace();
		}
		return requestBody;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return ServerUtility.getGeneralEmilyRequestHeaders(mContext.get(), ServerUtility.CONTENT_TYPE_JSON);
	}
}
