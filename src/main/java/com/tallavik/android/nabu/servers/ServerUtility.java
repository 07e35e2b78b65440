/*
 * Builds the HTTP headers shared by the request classes, plus a time-range URL helper.
 * getFormHeaders gives only the form Content-Type. The two getGeneralEmilyRequestHeaders overloads
 * add a Content-Type chosen by an int code and an Authorization header built from the SDK's
 * current user. They throw AuthFailureError when no user is signed in. All methods are static
 * synchronized, so they run one at a time on the class lock.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServerUtility
{
	/**
	 * These codes are compared by equality; any other int adds no Content-Type header.
	 */
	public static final int CONTENT_TYPE_URLENCODED = 1010;
	public static final int CONTENT_TYPE_JSON = 1011;

	private static final String ACCEPT_VERSION = "Accept-Version";
	private static final String AUTHORIZATION = "Authorization";
	private static final String CONTENT_TYPE = "Content-Type";

	protected static synchronized Map<String, String> getFormHeaders()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(CONTENT_TYPE, "application/x-www-form-urlencoded");
		return params;
	}

	protected static synchronized Map<String, String> getGeneralEmilyRequestHeaders(
			Context context, int type) throws AuthFailureError
	{
		Map<String, String> params = new HashMap<String, String>();
		if (type == CONTENT_TYPE_URLENCODED)
			params.put(CONTENT_TYPE, "application/x-www-form-urlencoded");
		else if (type == CONTENT_TYPE_JSON)
			params.put(CONTENT_TYPE, "application/json");

		SynapseSDK sdk = SynapseSDK.GetInstance();

		if (sdk.GetCurrentUser() == null)
			throw new AuthFailureError("No user signed in");
		// With id "42" and token "abc" the value is Emily uuid="42" token="abc".
		params.put(AUTHORIZATION, "Emily uuid=\""
				+ sdk.GetCurrentUser().GetId() + "\" " + "token=\""
				+ sdk.GetCurrentUser().GetToken() + "\"");

		return params;
	}
	
	/**
	 * Unlike the Context overload, this one tries to sign in first. It holds the class lock while
	 * sleeping, so other header calls can wait through the 500 ms too.
	 */
	protected static synchronized Map<String, String> getGeneralEmilyRequestHeaders(int type) throws AuthFailureError
	{
		Map<String, String> params = new HashMap<String, String>();
		if (type == CONTENT_TYPE_URLENCODED)
			params.put(CONTENT_TYPE, "application/x-www-form-urlencoded");
		else if (type == CONTENT_TYPE_JSON)
			params.put(CONTENT_TYPE, "application/json");

		SynapseSDK sdk = SynapseSDK.GetInstance();
		
		// No user yet: start an auto login and give it a moment to finish
		if (sdk.GetCurrentUser() == null)
		{
			sdk.TryAutoLogin(null);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Checked again after the wait; if the auto login has not set a user by then, the request
		// fails.
		if (sdk.GetCurrentUser() == null)
			throw new AuthFailureError("No user signed in");
		params.put(AUTHORIZATION, "Emily uuid=\""
				+ sdk.GetCurrentUser().GetId() + "\" " + "token=\""
				+ sdk.GetCurrentUser().GetToken() + "\"");

		return params;
	}



	/**
	 * For start 100 and end 200 it passes start_time=100 and end_time=200, in that order, to
	 * Utility.getUrl.
	 */
	protected static synchronized String getUrl(String url, long start, long end)
	{
		List<NameValuePair> pairs = new LinkedList<>();
		pairs.add(new BasicNameValuePair("start_time", String.valueOf(start)));
		pairs.add(new BasicNameValuePair("end_time", String.valueOf(end)));
		return Utility.getUrl(url, pairs);
	}
}
