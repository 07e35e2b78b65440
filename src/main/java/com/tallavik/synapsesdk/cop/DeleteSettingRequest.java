/*
 * Builds a COP XML body that asks the server to delete one setting, found by name and path, for
 * the given user, and posts it with Execute. The constructor stores the body in m_request for
 * CopRequest's ExecuteRequest. Execute parses the reply into m_response, which GetResponse
 * returns.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SynapseSDK;

public class DeleteSettingRequest extends CopRequest
{
	private CopResponse m_response;

	public DeleteSettingRequest(RazerUser currentUser, String path, String name)
	{
		SynapseSDK sdk = SynapseSDK.GetInstance();

		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    <ID>").append(currentUser.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(currentUser.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");
		sb.append("  <Setting>\n");
		sb.append("    <Name>").append(Sanitize(name)).append("</Name>\n");
		sb.append("    <Path>").append(Sanitize(path)).append("</Path>\n");
		sb.append("  </Setting>\n");
		sb.append("  <Product>\n");
		sb.append("    <Name>").append(Sanitize(sdk.GetProjectName())).append("</Name>\n");
		sb.append("    <Version></Version>\n");
		sb.append("  </Product>\n");
		// %04d pads the service code to four digits, so 42 is sent as 0042.
		sb.append("  <ServiceCode>").append(String.format("%04d", sdk.GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		m_request = sb.toString();
		m_response = new CopResponse();
	}

	/**
	 * Exceptions from sending or parsing are logged and reported as false, the same as a reply
	 * that is not a success.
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
			Log.e("DeleteSettingRequest", "Execute failed", e);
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
		return URL.concat("/1/setting/delete");
	}
}
