/*
 * Sends a logout for the given user's ID and token to /5/login/delete and reports whether the
 * server accepted it.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SynapseSDK;

public class LogoutRequest extends CopRequest
{
	CopResponse m_response;

	public LogoutRequest(RazerUser user)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    <ID>").append(user.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(user.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", 
				SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");

		m_request = sb.toString();

		// A plain CopResponse is enough here because only the success flag is read.
		m_response = new CopResponse();
	}

	@Override
	protected String GetUrl()
	{
		return URL + "/5/login/delete";
	}

	/**
	 * Any exception while sending or parsing is logged and reported as false.
	 */
	public boolean Execute()
	{
		try
		{
			String	responseStr = ExecuteRequest();
			m_response.Parse(responseStr);
			return m_response.IsSucces();
		}
		catch (Exception ex)
		{
			Log.e("LogoutRequest", "Execute failed", ex);
			return false;
		}
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}
}
