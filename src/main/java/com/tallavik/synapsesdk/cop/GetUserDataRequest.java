/*
 * Fetches the user's data from the /5/user/get endpoint. The body carries only the ID, token and
 * service code, and Execute parses the reply into a GetUserDataResponse that GetResponse hands
 * back.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SynapseSDK;

public class GetUserDataRequest extends CopRequest
{
	private GetUserDataResponse m_response;

	public GetUserDataRequest(RazerUser currentUser)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    ").append(BuildTag("ID", currentUser.GetId()));
		sb.append("    ").append(BuildTag("Token", currentUser.GetToken()));
		sb.append("  </User>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");

		m_request = sb.toString();

		m_response = new GetUserDataResponse();
	}

	/**
	 * Any exception is logged and reported as false, so callers check the result before reading
	 * GetResponse.
	 */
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
			Log.e("GetUserDataRequest", "Execute failed", e);
			return false;
		}
	}

	public GetUserDataResponse GetResponse()
	{
		return m_response;
	}

	@Override
	protected String GetUrl()
	{
		return URL.concat("/5/user/get");
	}
}
