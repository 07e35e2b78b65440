/*
 * Sends a COP body holding only the requested ID, under a razer-id tag, and the service code to
 * /5/razerid/get. No token is sent, so no signed-in user is needed. Execute returns whether the
 * server's reply parsed as a success.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.SynapseSDK;

public class RazerIdAvailableRequest extends CopRequest
{
	private CopResponse m_response;

	public RazerIdAvailableRequest(String razerId)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    ").append(BuildTag("razer-id", razerId));
		sb.append("  </User>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");

		m_request = sb.toString();

		m_response = new CopResponse();
	}

	public boolean Execute()
	{
		try
		{
			String response = ExecuteRequest();
			m_response.Parse(response);
			return m_response.IsSucces();
		}
		catch (Exception e)
		{
			Log.e("RazerIdAvailableRequest", "Execute failed", e);
			return false;
		}
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}

	@Override
	protected String GetUrl()
	{
		return URL.concat("/5/razerid/get");
	}
}
