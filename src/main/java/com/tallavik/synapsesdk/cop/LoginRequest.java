/*
 * Builds and sends a login request with one of two request layouts and endpoints, and parses the
 * reply into a LoginResponse holding the server ID and token.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SynapseSDK;

public class LoginRequest extends CopRequest
{
	
	private LoginResponse m_response;
	private String m_url;
	
	public LoginRequest(String login, String password)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		// Login and password pass through Sanitize before being placed inside the ID and Password
		// elements.
		sb.append("    <ID>").append(Sanitize(login)).append("</ID>\n");
		sb.append("    <Password>").append(Sanitize(password)).append("</Password>\n");
		sb.append("  </User>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		
		m_request = sb.toString();
		
		m_response = new LoginResponse();
		
		// Path appended to URL by GetUrl; this form uses version 1 of the endpoint.
		m_url = "/1/login/get";
	}
	
	public LoginRequest(String login, String password, LoginType type)
	{
		String loginType;
		// Only Email and Phone are accepted; they choose the element name that holds the login,
		// and any other type throws before a request is built.
		if (type == LoginType.Email)
			loginType = "email";
		else if (type == LoginType.Phone)
			loginType = "phone";
		else
			throw new IllegalArgumentException("Invalid login type");
		
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    ").append(BuildTag(loginType, login));
		sb.append("    ").append(BuildTag("password", password));
		sb.append("  </User>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		
		m_request = sb.toString();
		
		m_response = new LoginResponse();
		
		// The typed form posts to version 5 of the login endpoint.
		m_url = "/5/login/get";
	}
	
	
	@Override
	protected String GetUrl()
	{
		return URL + m_url;
	}
	
	/**
	 * Returns the server's success flag, or false after logging if the request or parsing throws.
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
			Log.e("LoginRequest", "Execute failed", ex);
			return false;
		}
	}
	
	public LoginResponse GetResponse()
	{
		return m_response;
	}
}
