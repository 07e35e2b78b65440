/*
 * Sends caller-supplied form fields to a caller-chosen URL and method, with the Volley listeners
 * passed in directly. Volley takes the body from getParams, which returns the given map unchanged.
 * The constructor also copies each field into a multipart entity. Headers come from the
 * ServerUtility overload that can start an auto login.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.utilities.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class NotifyFileRequest extends BaseRequest
{
	final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, String> formParams;
	FormBodyPart formBody;
	private MultipartEntity entity = new MultipartEntity();
	
	public NotifyFileRequest(Context context, int method, String url, Map<String, String> formParams, Response.Listener<String> listener, Response.ErrorListener errListener)
	{
		super(context, method, url, listener, errListener);
		this.formParams = formParams;

		// 60 s first timeout and up to 3 retries; Volley grows the timeout by the multiplier each
		// time, giving 60 s, 180 s, 540 s, then 1620 s.
		setRetryPolicy(new DefaultRetryPolicy(60000, 3, 2f));

		buildFormBody();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError
	{
		return formParams;
	}

	private void buildFormBody() {        
		// formParams must be non-null because it is iterated here. An entry whose value can't be
		// encoded has its trace printed and is skipped.
		for (Map.Entry<String, String> entry : formParams.entrySet()) {
			try {
				entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
				Logger.e(entry.getKey(), entry.getValue());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return ServerUtility.getGeneralEmilyRequestHeaders(ServerUtility.CONTENT_TYPE_URLENCODED);
	}
}
