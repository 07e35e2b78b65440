/*
 * Builds a COP account-creation request in one of two formats, which Execute then sends. The
 * five-string constructor writes a version 1 body with a login ID, two password fields, an
 * optional razer-id and nickname and a fixed English language. It pairs that body with a plain
 * CopResponse and /1/user/put. The SignupRequest constructor writes a version 5 body with
 * credentials, contact details, optional social network XML and every profile field that is set.
 * It pairs that body with a RegisterResponse and /5/user/put. The constructor used therefore fixes
 * both the URL that GetUrl returns and whether GetV5Response can cast.
 */
package com.tallavik.synapsesdk.cop;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;

public class RegisterRequest extends CopRequest
{
	private CopResponse m_response;
	/**
	 * Path that GetUrl appends to the base URL; each constructor sets its own.
	 */
	private String m_url;
	
	public RegisterRequest(String loginId, String razerId, String nickName, String pass, String pass2)
	{
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n"); //$NON-NLS-1$
		requestBuilder.append("  <User>\n"); //$NON-NLS-1$
		
		// Login ID and both password fields are always written, even when empty, each passed
		// through Sanitize.
		requestBuilder.append("    <ID>").append(Sanitize(loginId)).append("</ID>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		requestBuilder.append("    <Password1>").append(Sanitize(pass)).append("</Password1>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		requestBuilder.append("    <Password2>").append(Sanitize(pass2)).append("</Password2>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// TextUtils.isEmpty treats null and "" alike, so either value leaves out the razer-id
		// element, and the same holds for the nickname below.
		if (TextUtils.isEmpty(razerId) == false)
			requestBuilder.append("    <razer-id>").append(Sanitize(razerId)).append("</razer-id>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (TextUtils.isEmpty(nickName) == false)
			requestBuilder.append("    <Nickname>").append(Sanitize(nickName)).append("</Nickname>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// This format takes no language input, so every registration sent through it is marked
		// English.
		requestBuilder.append("    <Language>en</Language>\n"); //$NON-NLS-1$
		
		requestBuilder.append("  </User>\n"); //$NON-NLS-1$
		
		requestBuilder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		requestBuilder.append("</COP>\n"); //$NON-NLS-1$
		
		m_request = requestBuilder.toString();
		
		m_response = new CopResponse();
		
		m_url = "/1/user/put"; //$NON-NLS-1$
	}
	
	public RegisterRequest(SignupRequest request)
	{
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n"); //$NON-NLS-1$
		requestBuilder.append("  <User>\n"); //$NON-NLS-1$
		requestBuilder.append("    ").append(BuildTag("razer-id", request.UserProfile.GetRazerId())); //$NON-NLS-1$ //$NON-NLS-2$
		requestBuilder.append("    ").append(BuildTag("password", request.GetPassword())); //$NON-NLS-1$ //$NON-NLS-2$
		requestBuilder.append("    ").append(BuildTag("email", request.GetEmail())); //$NON-NLS-1$ //$NON-NLS-2$
		requestBuilder.append("    ").append(BuildTag("phone", request.GetPhone())); //$NON-NLS-1$ //$NON-NLS-2$
		// The flag is inverted: asking to transfer the phone sends phone-conflict-check false, and
		// not transferring sends true.
		requestBuilder.append("    ").append(BuildTag("phone-conflict-check", !request.GetTrasnferPhone())); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (request.HasSocialNetwork() == true)
		{
			// Each newline inside the social network XML is followed by six spaces to indent
			// nested lines under sns. For example, "<fb>\n  <id>1</id>\n</fb>\n" becomes "<fb>\n
			// <id>1</id>\n      </fb>\n      ", and trim then drops the trailing newline and
			// spaces.
			String snXml = request.GetSocialNetwork().BuidXml().replaceAll("\n", "\n      "); //$NON-NLS-1$ //$NON-NLS-2$
			snXml = snXml.trim();
			
			// After trim the text cannot end in whitespace, so this always adds the newline that
			// puts </sns> on its own line.
			if (snXml.endsWith("\n") == false) //$NON-NLS-1$
				snXml = snXml + "\n"; //$NON-NLS-1$
			
			requestBuilder.append("    <sns>\n"); //$NON-NLS-1$
			requestBuilder.append("      ").append(snXml); //$NON-NLS-1$
			requestBuilder.append("    </sns>\n"); //$NON-NLS-1$
		}
		
		if (request.UserProfile.HasLastName() == true)
			requestBuilder.append("    ").append(BuildTag("LastName", request.UserProfile.GetLastName())); //$NON-NLS-1$ //$NON-NLS-2$
		if (request.UserProfile.HasFirstName() == true)
			requestBuilder.append("    ").append(BuildTag("FirstName", request.UserProfile.GetFirstName())); //$NON-NLS-1$ //$NON-NLS-2$
		if (request.UserProfile.HasNickname() == true)
			requestBuilder.append("    ").append(BuildTag("Nickname", request.UserProfile.GetNickname())); //$NON-NLS-1$ //$NON-NLS-2$
		if (request.UserProfile.HasGender() == true)
			requestBuilder.append("    ").append(BuildTag("Gender", request.UserProfile.GetGender().name())); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (request.UserProfile.HasBirthdate() == true)
		{
			// Uses the default time zone and locale; because Calendar months run 0 to 11, a June
			// date gives MONTH 5 and is sent as 6.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(request.UserProfile.GetBirthdate());
			
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);

			requestBuilder.append("    ").append(BuildTag("BirthYear", year)); //$NON-NLS-1$ //$NON-NLS-2$
			requestBuilder.append("    ").append(BuildTag("BirthMonth", month)); //$NON-NLS-1$ //$NON-NLS-2$
			requestBuilder.append("    ").append(BuildTag("BirthDay", day)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// The fitnessInfo block appears only if at least one of weight, height or unit is set, so
		// an empty block is never sent.
		if (request.UserProfile.HasWeight() == true || request.UserProfile.HasHeight() == true || request.UserProfile.HasFitnessUnit() == true)
		{
			requestBuilder.append("    <fitnessInfo>\n"); //$NON-NLS-1$
			
			if (request.UserProfile.HasWeight() == true)
				requestBuilder.append("      ").append(BuildTag("weight", request.UserProfile.GetWeight())); //$NON-NLS-1$ //$NON-NLS-2$
			if (request.UserProfile.HasHeight() == true)
				requestBuilder.append("      ").append(BuildTag("height", request.UserProfile.GetHeight())); //$NON-NLS-1$ //$NON-NLS-2$
			if (request.UserProfile.HasFitnessUnit() == true)
				requestBuilder.append("      ").append(BuildTag("unit", request.UserProfile.GetFitnessUnit().name().toLowerCase(Locale.US))); //$NON-NLS-1$ //$NON-NLS-2$
			
			requestBuilder.append("    </fitnessInfo>\n"); //$NON-NLS-1$
		}	
		
		if (request.UserProfile.HasLanguage() == true)
			requestBuilder.append("    ").append(BuildTag("Language", request.UserProfile.GetLanguage().GetCopValue())); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (request.UserProfile.HasLocale() == true)
			requestBuilder.append("    ").append(BuildTag("Locale", request.UserProfile.GetLocale())); //$NON-NLS-1$ //$NON-NLS-2$
		
		// A null avatar yields an empty string, so a true HasAvatar does not guarantee an Avatar
		// element.
		if (request.UserProfile.HasAvatar() == true)
			requestBuilder.append(BuildAvatarString(request.UserProfile.GetAvatar()));
		
		requestBuilder.append("  </User>\n"); //$NON-NLS-1$
		
		requestBuilder.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		requestBuilder.append("</COP>\n"); //$NON-NLS-1$
		
		m_request = requestBuilder.toString();
		
		// RegisterResponse also reads the registration-key from the reply, and GetV5Response
		// exposes it.
		m_response = new RegisterResponse();
		
		m_url =  "/5/user/put"; //$NON-NLS-1$
	}
	
	private final static String TAG = "RegisterRequest"; //$NON-NLS-1$
	
	/**
	 * Any exception from the request or the parse is logged and reported as false; m_response may
	 * then hold a partial parse.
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
	
	/**
	 * Works only after the SignupRequest constructor; the other constructor stores a plain
	 * CopResponse, and this cast would then throw ClassCastException.
	 */
	public RegisterResponse GetV5Response()
	{
		return (RegisterResponse) m_response;
	}
	
	@Override
	protected String GetUrl() 
	{
		return URL.concat(m_url);
	}
	
	/**
	 * Compresses to PNG, which ignores the quality of 100, and Base64-encodes it with line breaks;
	 * a null bitmap gives an empty string.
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
