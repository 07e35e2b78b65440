/*
 * Posts a user profile given as a list of name/value items, plus an optional avatar, to the
 * version 1 user post path. The constructor turns each item into an element named after the item,
 * skipping a fixed set of account and contact names, and stores the whole COP body in m_request
 * before any network call. Execute sends it, parses the reply into m_response and returns its
 * success flag, logging the error and returning false on any exception.
 */
package com.tallavik.synapsesdk.cop;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserProfile;
import com.tallavik.synapsesdk.UserProfileItem;

import java.io.ByteArrayOutputStream;

public class PutUserProfileRequest extends CopRequest
{
	private static final String TAG = "PutUserProfileRequest"; //$NON-NLS-1$
	
	private CopResponse m_response;
	
	public PutUserProfileRequest(String id, String token, UserProfile profile)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<COP>\n"); //$NON-NLS-1$
		builder.append("  <User>\n"); //$NON-NLS-1$
		builder.append("    <ID>").append(id).append("</ID>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		builder.append("    <Token>").append(token).append("</Token>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		int size = profile.GetProfileItems().size();
		
		// Items are written in list order, one element each; an empty list yields a User element
		// with only ID, Token and perhaps an avatar.
		for (int i=0; i<size; ++i)
			builder.append(BuildProfileString(profile.GetProfileItems().get(i)));
		
		// GetAvatar may return null, in which case no Avatar element is written.
		builder.append(BuildAvatarString(profile.GetAvatar()));
		
		builder.append("  </User>\n"); //$NON-NLS-1$
		
		builder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		builder.append("</COP>\n"); //$NON-NLS-1$
		
		m_request = builder.toString();
		
		m_response = new CopResponse();
	}
	
	public boolean Execute() 
	{
		boolean ret = false;
		
		try
		{
			String responseData = ExecuteRequest();
			m_response.Parse(responseData);
			
			ret = m_response.IsSucces();
		}
		catch (Exception e) 
		{
			Log.e(TAG, "Execute failed", e); //$NON-NLS-1$
			ret = false;
		}
		
		return ret;
	}
	
	public CopResponse GetResponse()
	{
		return m_response;
	}
	
	@Override
	protected String GetUrl() 
	{
		return URL.concat("/1/user/post"); //$NON-NLS-1$
	}
	
	/**
	 * Returns an empty string for an item whose Name matches an ignored name in any letter case,
	 * so ZipCode or PASSWORD are never sent. Otherwise Name becomes the element name as it is, and
	 * only the value passes through Sanitize.
	 */
	private String BuildProfileString(UserProfileItem item)
	{
		String[] ignore = new String[] {"contactemail", "id", "loginid", "password", "phone", "phonetype", "securityanswer", "securityquestion", "zipcode" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		
		for (String tag : ignore)
			if (item.Name.equalsIgnoreCase(tag))
				return ""; //$NON-NLS-1$
		
		StringBuilder builder = new StringBuilder();
		builder.append("    <").append(item.Name); //$NON-NLS-1$
		
		// For UNDEFINED the access attribute is left off entirely, so the element carries no
		// access setting.
		if (item.Access != UserProfileItem.AccessType.UNDEFINED)
			builder.append(" access=\"").append(GetAccessTypeAsString(item.Access)).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
		
		builder.append(">").append(Sanitize(item.Value)).append("</").append(item.Name).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		return builder.toString();
	}
	
	/**
	 * The default branch covers any constant other than PUBLIC, PRIVATE and FRIENDS and falls back
	 * to private.
	 */
	private String GetAccessTypeAsString(UserProfileItem.AccessType access)
	{
		switch (access)
		{
		case PUBLIC:
			return "public"; //$NON-NLS-1$
		case PRIVATE:
			return "private"; //$NON-NLS-1$
		case FRIENDS:
			return "friends"; //$NON-NLS-1$
		default:
			return "private"; //$NON-NLS-1$
		}
	}	
	
	/**
	 * Base64.DEFAULT wraps lines, so the Avatar body spans several lines; a null bitmap gives an
	 * empty string.
	 */
	private String BuildAvatarString(Bitmap avatar)
	{
		if (avatar == null)
			return ""; //$NON-NLS-1$
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		avatar.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		
		StringBuilder builder = new StringBuilder();
		builder.append("    <Avatar>").append(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).append("</Avatar>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return builder.toString();
	}
}
