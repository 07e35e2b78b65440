/*
 * Sends a list of social network IDs for one provider to /1/search/get and collects the reply per
 * ID. The constructor writes the signed-in user's ID and token and one self-closing element per
 * provider ID, named by GetTag and carrying the sanitized ID as its key attribute. It then creates
 * a SearchGetResponse with the same tag, so the parser listens for exactly those elements. Execute
 * returns the parsed success flag, or false after logging any exception.
 */
package com.tallavik.synapsesdk.cop;

import android.util.Log;

import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SocialProvider;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.List;

public class SearchGetRequest extends CopRequest
{
	private SearchGetResponse m_response;
	
	public SearchGetRequest(RazerUser currentUser, SocialProvider provider, List<String> providerIds)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<COP>\n"); //$NON-NLS-1$
		builder.append("  <User>\n"); //$NON-NLS-1$
		builder.append("    <ID>").append(currentUser.GetId()).append("</ID>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		builder.append("    <Token>").append(currentUser.GetToken()).append("</Token>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		builder.append("  </User>\n"); //$NON-NLS-1$
		
		builder.append("  <externalids>\n"); //$NON-NLS-1$
		// An empty list still sends an empty externalids element.
		for (String id : providerIds)
		{
			builder.append("    <").append(GetTag(provider)).append(" key=\"").append(Sanitize(id)).append("\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		builder.append("  </externalids>\n"); //$NON-NLS-1$
		
		builder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		builder.append("</COP>\n"); //$NON-NLS-1$
		
		m_request = builder.toString();
		
		// The response must use the same tag as the request elements, or none of the returned
		// entries would be collected.
		m_response = new SearchGetResponse(GetTag(provider));
	}
	
	private final static String TAG = "SearchGetRequest"; //$NON-NLS-1$
	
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
	
	public SearchGetResponse GetResponse()
	{
		return m_response;
	}
	
	@Override
	protected String GetUrl() 
	{
		return URL.concat("/1/search/get"); //$NON-NLS-1$
	}
	
	/**
	 * FACEBOOK maps to fb and SKYPE to skype; any other provider gives Unknown, and a null
	 * provider throws NullPointerException at the switch.
	 */
	private String GetTag(SocialProvider provider)
	{
		String ret = "Unknown"; //$NON-NLS-1$
		
		switch (provider)
		{
		case FACEBOOK:
			ret = "fb"; //$NON-NLS-1$
			break;
		case SKYPE:
			ret = "skype"; //$NON-NLS-1$
			break;
		}
		
		return ret;
	}
}
