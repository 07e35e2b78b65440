/*
 * Sends a user ID and token to the /1/user/get endpoint and parses the reply into a
 * UserProfileResponse that callers read after Execute.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.SynapseSDK;

public class GetUserProfileRequest extends CopRequest
{
	
	private UserProfileResponse	m_response;
	
	public GetUserProfileRequest(String id, String token)
	{	
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    <ID>").append(id).append("</ID>\n");
		sb.append("    <Token>").append(token).append("</Token>\n");
		sb.append("  </User>\n");
		// The service code is zero-padded to four digits, so 7 becomes "0007".
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		
		m_request = sb.toString();
		
		m_response = new UserProfileResponse();
	}
	
	@Override
	protected String GetUrl()
	{
		return URL + "/1/user/get";
	}
	
	/**
	 * Returns the response's success flag, or false after logging if sending or parsing throws.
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
			Log.e("GetUserProfileRequest", "Execute failed", ex);
			return false;
		}
	}
	
	public UserProfileResponse GetResponse()
	{
		return m_response;
	}
}
