/*
 * Builds and sends a COP request that adds or removes an email address or phone number as a login
 * identifier for the signed-in user. The constructor maps both enums to the lowercase words the
 * request carries, rejects other values, and assembles the XML into the inherited m_request.
 * Execute posts it and parses the reply into a plain CopResponse, which GetResponse returns.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SynapseSDK;

public class UpdateLoginRequest extends CopRequest
{
	public enum UpdateType
	{
		Add,
		Remove
	}
	
	private CopResponse m_response;

	public UpdateLoginRequest(RazerUser currentUser, String loginId, LoginType loginType, UpdateType updateType)
	{
		String type;
		if (loginType == LoginType.Email)
		{
			type = "email";
		}
		else if (loginType == LoginType.Phone)
		{
			type = "phone";
		}
		else
		{
			// Any LoginType other than Email or Phone is rejected before any request text is
			// built; a null loginType instead throws NullPointerException when name() is called.
			throw new IllegalArgumentException("Invalid login ID type: " + loginType.name());
		}
		
		String method;
		if (updateType == UpdateType.Add)
		{
			method = "add";
		}
		else if (updateType == UpdateType.Remove)
		{
			method = "remove";
		}
		else
		{
			// Both enum constants are handled above, so this branch is reached only with a null
			// updateType, which fails with NullPointerException on name().
			throw new IllegalArgumentException("Invalid update type: " + updateType.name());
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		    sb.append("  <User>\n");
		        sb.append("    ").append(BuildTag("ID", currentUser.GetId()));
		        sb.append("    ").append(BuildTag("Token", currentUser.GetToken()));
		        sb.append("    <login>\n");
		        	// The element name is the chosen type word, so adding an email produces an
		        	// email element followed by a method element containing add.
		        	sb.append("      ").append(BuildTag(type, loginId));
		        	sb.append("      ").append(BuildTag("method", method));
		        sb.append("    </login>\n");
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
			// Any exception while sending or parsing is logged and reported as false.
			String response = ExecuteRequest();
			m_response.Parse(response);
			return m_response.IsSucces();
		}
		catch (Exception e)
		{
			Log.e("UpdateLoginRequest", "Execute failed", e);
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
		return URL.concat("/5/user/post");
	}
}
