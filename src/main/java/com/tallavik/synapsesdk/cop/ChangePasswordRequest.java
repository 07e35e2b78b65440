/*
 * Builds the COP password-change XML once in the constructor and posts it on Execute through the
 * base class. The answer is parsed into a CopResponse, which GetResponse exposes.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.SynapseSDK;

public class ChangePasswordRequest extends CopRequest
{
	private CopResponse m_response;

	public ChangePasswordRequest(String id, String token, String oldPassword, String newPassword1, String newPassword2)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    ").append(BuildTag("ID", id));
		sb.append("    ").append(BuildTag("Token", token));
		sb.append("    ").append(BuildTag("Password", oldPassword));
		sb.append("    ").append(BuildTag("Password1", newPassword1));
		sb.append("    ").append(BuildTag("Password2", newPassword2));
		sb.append("  </User>\n");
		// Zero-pads the service code to four digits, so 220 becomes 0220.
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");

		m_request = sb.toString();

		// Until Execute parses an answer, this holds the NO_SERVER_RESPONSE status, which is also
		// what remains when posting throws.
		m_response = new CopResponse();
	}

	@Override
	protected String GetUrl()
	{
		return URL + "/1/password/post";
	}

	public boolean Execute()
	{
		try
		{
			String responseStr = ExecuteRequest();
			m_response.Parse(responseStr);
			return m_response.IsSucces();
		}
		catch (Exception ex)
		{
			Log.e("ChangePasswordRequest", "Execute failed", ex);
			return false;
		}
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}
}
