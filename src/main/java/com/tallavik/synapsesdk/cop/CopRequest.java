package com.tallavik.synapsesdk.cop;

import com.tallavik.synapsesdk.Utilities;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Base of the COP requests: each builds its XML in m_request and posts it to URL plus its path.
 */
public abstract class CopRequest
{
	/** Base URL of the COP account server. */
	public static final String URL = "https://cop.sdk-vendor.example";

	protected String m_request;

	protected abstract String GetUrl();

	/**
	 * Posts the request XML and returns the answer's body, whatever its status code.
	 */
	protected String ExecuteRequest() throws Exception
	{
		HttpClient client = Utilities.GetHttpClient();
		// GetUrl returns the unrouted URL, which the error message below also shows. Routing is
		// applied only here.
		HttpPost post = new HttpPost(Utilities.RouteUrl(GetUrl()));
		StringEntity entity = new StringEntity(m_request, "UTF-8");
		entity.setContentType("text/xml; charset=utf-8");
		post.setEntity(entity);
		// The status code is never checked, so an error page's body is returned and parsed like
		// any other.
		HttpResponse response = client.execute(post);
		if (response.getEntity() == null)
			throw new Exception("No response body from " + GetUrl());
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	protected static String Sanitize(String value)
	{
		// A null value becomes an empty element.
		if (value == null)
			return "";
		// & is replaced first. Otherwise the entities made afterwards would be escaped again: "<"
		// would become "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	protected static String BuildTag(String tag, String value)
	{
		return "<" + tag + ">" + Sanitize(value) + "</" + tag + ">\n";
	}

	protected static String BuildTag(String tag, int value)
	{
		return BuildTag(tag, String.valueOf(value));
	}

	protected static String BuildTag(String tag, float value)
	{
		// String.valueOf gives forms such as "1.5" or "1.0E10".
		return BuildTag(tag, String.valueOf(value));
	}

	protected static String BuildTag(String tag, boolean value)
	{
		return BuildTag(tag, String.valueOf(value));
	}
}
