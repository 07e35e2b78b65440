/*
 * Posts a COP body that names one user profile item for deletion, together with the user's ID and
 * token and the service code. Execute parses the reply into m_response.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.SynapseSDK;

public class DeleteUserProfileRequest extends CopRequest
{
	private CopResponse m_response;

	/**
	 * @param content Name of the profile item to delete.
	 */
	public DeleteUserProfileRequest(String id, String token, String content)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    ").append(BuildTag("ID", id));
		sb.append("    ").append(BuildTag("Token", token));
		// content is passed as the tag name with an empty value, so the item to delete is named by
		// the tag itself rather than by its text.
		sb.append("    ").append(BuildTag(content, ""));
		sb.append("  </User>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");

		m_request = sb.toString();

		m_response = new CopResponse();
	}

	@Override
	protected String GetUrl()
	{
		return URL + "/1/user/delete";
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
			Log.e("DeleteUserProfileRequest", "Execute failed", ex);
			return false;
		}
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}
}
