/*
 * Builds a UserData object from a COP user-data XML response by attaching android.sax listeners
 * beneath the User element. Each listener fires when its element closes and copies or converts the
 * text onto m_userData, logging problems instead of failing. Birth year, month and day arrive as
 * separate elements, so they are kept in fields shared by three listeners, and the date is rebuilt
 * each time one of them arrives. Email and phone entries are each assembled in one reused
 * LoginData, reset when an entry starts and added to the user when it ends.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Log;

import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.UserData;
import com.tallavik.synapsesdk.Utilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

public class GetUserDataResponse extends CopResponse
{
	private static final String	TAG		= "GetUserDataResponse";
	
	private UserData	m_userData;
	/**
	 * Birth date parts gathered from separate elements; the month is zero-based because it is
	 * passed straight to GregorianCalendar.
	 */
	private int			m_birthYear;
	private int			m_birthMonth;
	private int			m_birthDay;
	
	public GetUserDataResponse()
	{
		super();
	}
	
	/**
	 * Null until Parse has run.
	 */
	public UserData GetUserData()
	{
		return m_userData;
	}
	
	/**
	 * Only registers listeners, so values reach m_userData as matching elements close; a new
	 * UserData is created on each call, so earlier results are not carried over.
	 */
	protected void Parse(RootElement responseRoot)
	{
		m_userData = new UserData();
		// Defaults used when some birth elements are absent. Month 0 is January, and day 0 rolls
		// back to the last day of the previous month under lenient GregorianCalendar rules, so a
		// response with only BirthYear 1990 yields 31 Dec 1989.
		m_birthYear = Calendar.getInstance().get(Calendar.YEAR);
		m_birthMonth = 0;
		m_birthDay = 0;
		
		// All paths below are relative to User, a direct child of the response root.
		Element userElement = responseRoot.getChild("User");
		userElement.getChild("razer-id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					// Empty elements are skipped, so the field keeps whatever a freshly
					// constructed UserData holds.
					if (!TextUtils.isEmpty(body))
						m_userData.SetRazerId(body);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating razer-id", ex);
				}
			}
		});
		userElement.getChild("LastName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (!TextUtils.isEmpty(body))
						m_userData.SetLastName(body);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating LastName", ex);
				}
			}
		});
		userElement.getChild("FirstName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (!TextUtils.isEmpty(body))
						m_userData.SetFirstName(body);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating FirstName", ex);
				}
			}
		});
		userElement.getChild("Nickname").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (!TextUtils.isEmpty(body))
						m_userData.SetNickname(body);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating Nickname", ex);
				}
			}
		});
		userElement.getChild("Gender").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					// Matching ignores case; an empty body is silently ignored, and any other
					// unknown value only logs a warning, leaving gender unset.
					if (body.equalsIgnoreCase("human"))
						m_userData.SetGender(Gender.human);
					else if (body.equalsIgnoreCase("female"))
						m_userData.SetGender(Gender.female);
					else if (body.equalsIgnoreCase("male"))
						m_userData.SetGender(Gender.male);
					else if (0 != body.length())
						Log.w(TAG, "Unrecognized gender: " + body);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating Gender", ex);
				}
			}
		});
		// unit, weight and height sit one level deeper, under fitnessInfo.
		userElement.getChild("fitnessInfo").getChild("unit").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (body.equalsIgnoreCase("metric"))
						m_userData.SetFitnessUnit(UserData.FitnessUnit.Metric);
					else if (body.equalsIgnoreCase("imperial"))
						m_userData.SetFitnessUnit(UserData.FitnessUnit.Imperial);
					else if (0 != body.length())
						Log.w(TAG, "Unrecognized fitness unit: " + body);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating fitness unit", ex);
				}
			}
		});
		userElement.getChild("fitnessInfo").getChild("weight").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					// Float.valueOf turns "72.5" into 72.5f; non-numeric text throws
					// NumberFormatException, which is logged below, and the weight stays unset.
					if (!TextUtils.isEmpty(body))
						m_userData.SetWeight(Float.valueOf(body));
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating weight", ex);
				}
			}
		});
		userElement.getChild("fitnessInfo").getChild("height").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (!TextUtils.isEmpty(body))
						m_userData.SetHeight(Float.valueOf(body));
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating height", ex);
				}
			}
		});
		userElement.getChild("Language").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					// The whole string must match a code, ignoring case, so "fr-CA" maps to
					// FrenchCanadian rather than French.
					if (!TextUtils.isEmpty(body))
					{
						if (body.equalsIgnoreCase("de"))
							m_userData.SetLanguage(UserData.Language.German);
						else if (body.equalsIgnoreCase("en"))
							m_userData.SetLanguage(UserData.Language.English);
						else if (body.equalsIgnoreCase("es"))
							m_userData.SetLanguage(UserData.Language.Spanish);
						else if (body.equalsIgnoreCase("fr"))
							m_userData.SetLanguage(UserData.Language.French);
						else if (body.equalsIgnoreCase("fr-CA"))
							m_userData.SetLanguage(UserData.Language.FrenchCanadian);
						else if (body.equalsIgnoreCase("ja"))
							m_userData.SetLanguage(UserData.Language.Japanese);
						else if (body.equalsIgnoreCase("kr"))
							m_userData.SetLanguage(UserData.Language.Korean);
						else if (body.equalsIgnoreCase("pt-BR"))
							m_userData.SetLanguage(UserData.Language.Portuguese);
						else if (body.equalsIgnoreCase("ru"))
							m_userData.SetLanguage(UserData.Language.Russian);
						else if (body.equalsIgnoreCase("zh-CN"))
							m_userData.SetLanguage(UserData.Language.ChineseSimplified);
						else if (body.equalsIgnoreCase("zh-TW"))
							m_userData.SetLanguage(UserData.Language.ChineseTraditional);
						else
							Log.w(TAG, "Unrecognized language: " + body);
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating weight", ex);
				}
			}
		});
		userElement.getChild("Locale").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (!TextUtils.isEmpty(body))
						m_userData.SetLocale(body);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating weight", ex);
				}
			}
		});
		userElement.getChild("Avatar").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					// The element text is passed to Utilities.HttpGetBitmap, and the result is
					// stored as the avatar; that call runs inside this parse callback when Avatar
					// closes.
					if (!TextUtils.isEmpty(body))
						m_userData.SetAvatar(Utilities.HttpGetBitmap(body));
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating avatar", ex);
				}
			}
		});
		
		// Adds further listeners to the same User element, so birth date, email and phone data are
		// handled in the same pass.
		PopulateBirthDate(userElement);
		PopulateEmailData(userElement);
		PopulatePhoneData(userElement);
	}

	private void PopulateBirthDate(Element userElement)
	{
		userElement.getChild("BirthYear").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (!TextUtils.isEmpty(body))
					{
						// Every birth listener rebuilds the date from all three fields, so once
						// year, month and day have all arrived the final date is complete whatever
						// their order.
						m_birthYear = Integer.valueOf(body);
						GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
						m_userData.SetBirthdate(cal.getTime());
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating BirthYear", ex);
				}
			}
		});
		userElement.getChild("BirthMonth").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (!TextUtils.isEmpty(body))
					{
						// Converts the one-based month in the XML to zero-based; BirthYear 1990,
						// BirthMonth 7 and BirthDay 15 give 15 July 1990.
						m_birthMonth = Integer.valueOf(body) - 1;
						GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
						m_userData.SetBirthdate(cal.getTime());
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating BirthMonth", ex);
				}
			}
		});
		userElement.getChild("BirthDay").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (!TextUtils.isEmpty(body))
					{
						m_birthDay = Integer.valueOf(body);
						GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
						m_userData.SetBirthdate(cal.getTime());
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Exception populating BirthDay", ex);
				}
			}
		});
	}
	
	private void PopulateEmailData(Element userElement)
	{
		// One LoginData is shared by all email listeners, holding the entry currently being read.
		final UserData.LoginData currentLogin = new UserData.LoginData();
		
		userElement.getChild("login").getChild("emails").getChild("email").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Reset at the start of each email so address or status values from the previous
				// entry are not carried over.
				currentLogin.Login = "";
				currentLogin.Verified = false;
			}
		});
		userElement.getChild("login").getChild("emails").getChild("email").getChild("address").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (!TextUtils.isEmpty(body))
					currentLogin.Login = body;
			}	
		});
		userElement.getChild("login").getChild("emails").getChild("email").getChild("status").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (!TextUtils.isEmpty(body))
				{
					// An unknown status is logged, and Verified keeps the false set at the start
					// of the entry.
					if (body.equalsIgnoreCase("verified"))
						currentLogin.Verified = true;
					else if (body.equalsIgnoreCase("unverified"))
						currentLogin.Verified = false;
					else
						Log.e(TAG, "Unknown status: " + body);
				}
			}	
		});
		userElement.getChild("login").getChild("emails").getChild("email").setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Called once per closing email element; an entry with no address is still added,
				// with an empty login.
				m_userData.AddEmailLogin(currentLogin.Login, currentLogin.Verified);
			}	
		});
	}
	
	private void PopulatePhoneData(Element userElement)
	{
		// Same pattern as emails, with number in place of address.
		final UserData.LoginData currentLogin = new UserData.LoginData();
		
		userElement.getChild("login").getChild("phones").getChild("phone").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				currentLogin.Login = "";
				currentLogin.Verified = false;
			}
		});
		userElement.getChild("login").getChild("phones").getChild("phone").getChild("number").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (!TextUtils.isEmpty(body))
					currentLogin.Login = body;
			}	
		});
		userElement.getChild("login").getChild("phones").getChild("phone").getChild("status").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (!TextUtils.isEmpty(body))
				{
					if (body.equalsIgnoreCase("verified"))
						currentLogin.Verified = true;
					else if (body.equalsIgnoreCase("unverified"))
						currentLogin.Verified = false;
					else
						Log.e(TAG, "Unknown status: " + body);
				}
			}	
		});
		userElement.getChild("login").getChild("phones").getChild("phone").setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Adds one phone login per closing phone element, using the values collected since
				// that element started.
				m_userData.AddPhoneLogin(currentLogin.Login, currentLogin.Verified);
			}	
		});
	}
}
