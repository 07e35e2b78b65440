/*
 * Builds a COP XML update of the signed-in user's profile and posts it, reporting whether the
 * reply signals success. The constructor writes the whole body once into the inherited m_request.
 * It starts with the user's ID and token, then adds only the UserData fields whose Has check is
 * true, so unset fields are left out rather than sent empty. Execute then runs the inherited
 * request and parses the reply into the CopResponse created alongside the body, and GetResponse
 * returns that same object.
 */
package com.tallavik.synapsesdk.cop;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserData;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PutUserDataRequest extends CopRequest
{
	private static final String TAG = "PutUserDataRequest"; //$NON-NLS-1$
	
	/**
	 * Created in the constructor and filled by Execute; it keeps whatever was parsed even when
	 * Execute returns false.
	 */
	private CopResponse m_response;

	public PutUserDataRequest(RazerUser currentUser, UserData profile) 
	{
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n"); //$NON-NLS-1$
		requestBuilder.append("  <User>\n"); //$NON-NLS-1$
		requestBuilder.append("    ").append(BuildTag("ID", currentUser.GetId())); //$NON-NLS-1$ //$NON-NLS-2$
		requestBuilder.append("    ").append(BuildTag("Token", currentUser.GetToken())); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (profile.HasRazerId() == true)
			requestBuilder.append("    ").append(BuildTag("razer-id", profile.GetRazerId())); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (profile.HasLastName() == true)
			requestBuilder.append("    ").append(BuildTag("LastName", profile.GetLastName())); //$NON-NLS-1$ //$NON-NLS-2$
		if (profile.HasFirstName() == true)
			requestBuilder.append("    ").append(BuildTag("FirstName", profile.GetFirstName())); //$NON-NLS-1$ //$NON-NLS-2$
		if (profile.HasNickname() == true)
			requestBuilder.append("    ").append(BuildTag("Nickname", profile.GetNickname())); //$NON-NLS-1$ //$NON-NLS-2$
		if (profile.HasGender() == true)
			requestBuilder.append("    ").append(BuildTag("Gender", profile.GetGender().name())); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (profile.HasBirthdate() == true)
		{
			// The birth date is split into year, month and day using the device's default time
			// zone.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(profile.GetBirthdate());

			requestBuilder.append("    ").append(BuildTag("BirthYear", calendar.get(Calendar.YEAR))); //$NON-NLS-1$ //$NON-NLS-2$
			// Calendar months count from zero, so a March date (MONTH 2) is sent as 3.
			requestBuilder.append("    ").append(BuildTag("BirthMonth", calendar.get(Calendar.MONTH)+1)); //$NON-NLS-1$ //$NON-NLS-2$
			requestBuilder.append("    ").append(BuildTag("BirthDay", calendar.get(Calendar.DAY_OF_MONTH))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The fitnessInfo wrapper is written only when at least one of its three children will be,
		// so an empty block is never sent.
		if (profile.HasWeight() == true || profile.HasHeight() == true || profile.HasFitnessUnit() == true)
		{
			requestBuilder.append("    <fitnessInfo>\n"); //$NON-NLS-1$
			
			if (profile.HasWeight() == true)
				requestBuilder.append("      ").append(BuildTag("weight", profile.GetWeight())); //$NON-NLS-1$ //$NON-NLS-2$
			if (profile.HasHeight() == true)
				requestBuilder.append("      ").append(BuildTag("height", profile.GetHeight())); //$NON-NLS-1$ //$NON-NLS-2$
			if (profile.HasFitnessUnit() == true)
				requestBuilder.append("      ").append(BuildTag("unit", profile.GetFitnessUnit().name().toLowerCase(Locale.US))); //$NON-NLS-1$ //$NON-NLS-2$
			
			requestBuilder.append("    </fitnessInfo>\n"); //$NON-NLS-1$
		}
		
		if (profile.HasLanguage() == true)
			requestBuilder.append("    ").append(BuildTag("Language", profile.GetLanguage().GetCopValue())); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (profile.HasLocale() == true)
			requestBuilder.append("    ").append(BuildTag("Locale", profile.GetLocale())); //$NON-NLS-1$ //$NON-NLS-2$
		
		// A true HasAvatar is not enough on its own, because BuildAvatarString returns an empty
		// string for a null bitmap.
		if (profile.HasAvatar() == true)
			requestBuilder.append(BuildAvatarString(profile.GetAvatar()));
		
		requestBuilder.append("  </User>\n"); //$NON-NLS-1$
		
		// The service code is zero-padded to four digits, so 12 is sent as 0012; wider codes are
		// written in full.
		requestBuilder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		requestBuilder.append("</COP>\n"); //$NON-NLS-1$
		
		m_request = requestBuilder.toString();
		
		m_response = new CopResponse();
	}
	
	/**
	 * Any exception, whether from the network call or the parse, is logged and turned into false
	 * instead of being thrown.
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
		return URL.concat("/5/user/post"); //$NON-NLS-1$
	}	
	
	/**
	 * Compresses to PNG, which ignores the quality value of 100, and wraps the Base64 text in an
	 * Avatar element. Base64.DEFAULT inserts line breaks, so the element body spans several lines.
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
