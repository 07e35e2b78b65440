/*
 * Posts a verification key together with an email address or phone number to
 * /5/loginverification/post. Execute reports whether the parsed reply signals success.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SynapseSDK;

public class SendVerificationRequest extends CopRequest
{
	private CopResponse m_response;
	
	public SendVerificationRequest(String verificationKey, String address, LoginType type)
	{
		// Only Email and Phone are accepted; any other type, null included, throws
		// IllegalArgumentException before the body is built.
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
		requestBuilder.append("    ").append(BuildTag("verification-key", verificationKey));
		requestBuilder.append("    ").append(BuildTag(tag, address));
		requestBuilder.append("  </User>\n");
		
		requestBuilder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		
		m_request = requestBuilder.toString();
		
		m_response = new CopResponse();		
	}

	private final static String TAG = "SendVerificationRequest"; //$NON-NLS-1$
	
	/**
	 * Network or parse exceptions are logged and reported as false rather than thrown.
	 */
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
			Log.e(TAG, "Execute failed", e); //$NON-NLS-1$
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
		return URL.concat("/5/loginverification/post"); //$NON-NLS-1$
	}	
}
