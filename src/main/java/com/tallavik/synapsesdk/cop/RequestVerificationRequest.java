/*
 * Asks the server, through /5/loginverification/put, to start verifying an email address or phone
 * number. One constructor identifies the caller by a signed-in user's ID and token, the other by a
 * registration key. Both put the address under an element named after the login type and store the
 * body in m_request. Execute sends it and returns the parsed success flag, or false after logging
 * any exception.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SynapseSDK;

public class RequestVerificationRequest extends CopRequest
{
	private static final String TAG = "RequestVerificationRequest";
	
	private CopResponse m_response;
	
	public RequestVerificationRequest(RazerUser currentUser, String address, LoginType type)
	{
		// Only Email and Phone are accepted; any other type, null included, throws before any XML
		// is built.
		String tag = null;
		
		if (type == LoginType.Email)
		{
			tag = "email";
		}
		else if (type == LoginType.Phone)
		{
			tag = "phone";
		}
		else
		{
			throw new IllegalArgumentException("Invalid login type");
		}
		
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n");
		requestBuilder.append("  <User>\n");
		requestBuilder.append("    ").append(BuildTag("ID", currentUser.GetId()));
		requestBuilder.append("    ").append(BuildTag("Token", currentUser.GetToken()));
		// The address goes under an element named email or phone, matching the type checked above.
		requestBuilder.append("    ").append(BuildTag(tag, address));
		requestBuilder.append("  </User>\n");
		
		requestBuilder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		
		m_request = requestBuilder.toString();
		
		m_response = new CopResponse();
	}
	
	public RequestVerificationRequest(String registrationKey, String address, LoginType type)
	{
		// Same type check as the other constructor: anything but Email or Phone throws
		// IllegalArgumentException.
		String tag = null;
		
		if (type == LoginType.Email)
		{
			tag = "email";
		}
		else if (type == LoginType.Phone)
		{
			tag = "phone";
		}
		else
		{
			throw new IllegalArgumentException("Invalid login type");
		}
		
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n");
		requestBuilder.append("  <User>\n");
		// The registration key takes the place of the ID and Token elements in this form.
		requestBuilder.append("    ").append(BuildTag("registration-key", registrationKey));
		requestBuilder.append("    ").append(BuildTag(tag, address));
		requestBuilder.append("  </User>\n");
		
		requestBuilder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		
		m_request = requestBuilder.toString();
		
		m_response = new CopResponse();		
	}
	
	public boolean Execute() 
	{
		boolean success = false;
		
		try
		{
			String responseData = ExecuteRequest();
			m_response.Parse(responseData);
			
			success = m_response.IsSucces();
		}
		catch (Exception e) 
		{
			Log.e(TAG, "Execute failed", e);
			success = false;
		}
		
		return success;
	}
	
	public CopResponse GetResponse()
	{
		return m_response;
	}	
	
	@Override
	protected String GetUrl() 
	{
		return URL.concat("/5/loginverification/put");
	}
}
