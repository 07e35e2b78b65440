/*
 * Uploads one named setting at a path for the current user, tagged with the project name, and
 * reports whether the server accepted it.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SynapseSDK;

public class PutSettingRequest extends CopRequest
{
	private CopResponse m_response;
	
	public PutSettingRequest(RazerUser currentUser, String path, String name, String data)
	{
		SynapseSDK sdk = SynapseSDK.GetInstance();
		
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    <ID>").append(currentUser.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(currentUser.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");
		sb.append("  <Setting>\n");
		// Name, path and project name go through Sanitize; data is appended exactly as passed in.
		sb.append("    <Name>").append(Sanitize(name)).append("</Name>\n");
		sb.append("    <Path>").append(Sanitize(path)).append("</Path>\n");
		sb.append("    <Data>").append(data).append("</Data>\n");
		// Encoding is fixed at 1 and Version is sent empty for every request.
		sb.append("    <Encoding>1</Encoding>\n");
		sb.append("  </Setting>\n");
		sb.append("  <Product>\n");
		sb.append("    <Name>").append(Sanitize(sdk.GetProjectName())).append("</Name>\n");
		sb.append("    <Version></Version>\n");
		sb.append("  </Product>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		
		m_request = sb.toString();
		
		m_response = new CopResponse();
	}
	
	@Override
	protected String GetUrl()
	{
		return URL + "/1/setting/put";
	}
	
	/**
	 * Returns the response's success flag, or false after logging if sending or parsing throws.
	 */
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
			Log.e("PutSettingRequest", "Execute failed", ex);
			return false;
		}
	}
	
	public CopResponse GetResponse()
	{
		return m_response;
	}
}
