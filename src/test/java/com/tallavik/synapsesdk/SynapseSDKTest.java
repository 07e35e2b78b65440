/*
 * Exercises SynapseSDK's account calls against a server started for each test. The calls covered
 * are sign-up and Razer ID availability, phone verification, sign-in with saved credentials, user
 * data, added logins and settings files, plus the errors each raises. signUp registers one fixed
 * account with the phone marked for transfer. It returns the registration key that
 * RequestVerification takes in the sign-up flow. Most tests sign in after signUp, and tearDown
 * signs out and stops the server.
 */
package com.tallavik.synapsesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tallavik.standin.StandInServer;
import com.tallavik.synapsesdk.cop.GetUserProfileRequest;
import com.tallavik.synapsesdk.cop.UserProfileResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SynapseSDKTest
{
	private static final String EMAIL = "ann@example.com";
	private static final String PHONE = "+15551234567";
	/**
	 * The password shared by signup and every login. The wrong-password test uses a different one
	 * on purpose.
	 */
	private static final String PASSWORD = "secret123";

	private StandInServer server;
	private SynapseSDK sdk;
	private Context context;

	@Before
	public void setUp() throws Exception
	{
		server = StandInServer.start();
		context = RuntimeEnvironment.getApplication();
		// The static AppContext is assigned before GetInstance. The same context is later passed
		// to TryAutoLogin.
		SynapseSDK.AppContext = context;
		sdk = SynapseSDK.GetInstance();
	}

	@After
	public void tearDown()
	{
		sdk.Logout();
		server.stop();
	}

	/** Signs up as ActivitySignUp does; returns the registration key. */
	private String signUp() throws Exception
	{
		SignupRequest req = new SignupRequest("runner01", EMAIL, PHONE, PASSWORD);
		// Set before Register so the request carries the phone transfer flag.
		req.SetTransferPhone(true);
		return sdk.Register(req);
	}

	@Test
	public void createAccountTakesTheRazerId() throws Exception
	{
		// Only the registered id becomes unavailable. Another id stays free.
		assertTrue(sdk.RazerIdAvailable("runner01"));
		assertNotNull(signUp());
		assertFalse(sdk.RazerIdAvailable("runner01"));
		assertTrue(sdk.RazerIdAvailable("runner02"));
	}

	@Test
	public void verificationCodeVerifiesTheNewPhone() throws Exception
	{
		String key = signUp();
		sdk.RequestVerification(PHONE, LoginType.Phone, key);
		// The code is read from the server's record of the last code sent to that phone.
		sdk.SendVerification(PHONE, LoginType.Phone, server.account.lastCode(PHONE));

		sdk.Login(PHONE, PASSWORD, LoginType.Phone, true);
		UserData data = sdk.GetUserData();
		assertEquals("runner01", data.GetRazerId());
		assertEquals(PHONE, data.GetPhoneLogin(0).Login);
		assertTrue(data.GetPhoneLogin(0).Verified);
		// Only the phone login was verified. The email login from signup stays unverified.
		assertFalse(data.GetEmailLogin(0).Verified);
	}

	@Test
	public void signInStaysSignedInUntilSignOut() throws Exception
	{
		signUp();
		sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
		RazerUser first = sdk.GetCurrentUser();
		// Login leaves a token the server accepts for this user id.
		assertTrue(server.account.isValid(first.GetId(), first.GetToken()));

		// the next start: the user is gone, the saved credentials sign in again
		sdk.Logout();
		assertFalse(sdk.IsLoggedin());
		// Logout also invalidates that token on the server.
		assertFalse(server.account.isValid(first.GetId(), first.GetToken()));
		// TryAutoLogin signs in again from the saved credentials. It keeps the user id and holds a
		// new token that the server accepts.
		assertTrue(sdk.TryAutoLogin(context));
		assertEquals(first.GetId(), sdk.GetCurrentUser().GetId());
		assertTrue(server.account.isValid(sdk.GetCurrentUser().GetId(), sdk.GetCurrentUser().GetToken()));

		// signing out as F_Profile does forgets them
		sdk.Logout();
		sdk.ClearSavedCredentials();
		// With credentials cleared there is nothing to sign in with, so TryAutoLogin returns false
		// and no user is signed in.
		assertFalse(sdk.TryAutoLogin(context));
		assertFalse(sdk.IsLoggedin());
	}

	@Test
	public void userDataChangesOnTheAccount() throws Exception
	{
		signUp();
		sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
		UserData data = sdk.GetUserData();
		data.SetFirstName("Ann");
		data.SetNickname("Annie");
		data.SetGender(Gender.female);
		data.SetWeight(61.5f);
		data.SetFitnessUnit(UserData.FitnessUnit.Metric);
		// Changes reach the account through PutUserData, after which a fresh GetUserData returns
		// each value.
		sdk.PutUserData(data);

		data = sdk.GetUserData();
		assertEquals("Ann", data.GetFirstName());
		assertEquals("Annie", data.GetNickname());
		assertEquals(Gender.female, data.GetGender());
		// A delta of 0 works because 61.5 is exactly representable as a float.
		assertEquals(61.5f, data.GetWeight(), 0);
		assertEquals(UserData.FitnessUnit.Metric, data.GetFitnessUnit());
	}

	@Test
	public void indentedProfileHoldsOnlyItsItems()
	{
		UserProfileResponse resp = new GetUserProfileRequest("id", "token").GetResponse();
		// The User element holds ID as well as FirstName, plus indentation text between elements,
		// yet the profile must count exactly one item.
		resp.Parse("<COP>\n  <RequestStatus><Errno>0</Errno></RequestStatus>\n  <User>\n    <ID>id</ID>\n"
				+ "    <FirstName access=\"public\">Ann</FirstName>\n  </User>\n</COP>\n");
		assertEquals(1, resp.GetUserProfile().GetProfileItems().size());
	}

	@Test
	public void addedPhoneBecomesAVerifiedLogin() throws Exception
	{
		signUp();
		sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
		String phone = "+15559876543";
		sdk.AddLoginId(phone, LoginType.Phone);
		// Requested with a null key, whereas the sign-up flow passes Register's key.
		sdk.RequestVerification(phone, LoginType.Phone, null);
		try {
			// A wrong code must raise CopException with INVALID_VERIFICATION_KEY first. fail()
			// catches the case where the code is accepted.
			sdk.SendVerification(phone, LoginType.Phone, "0000000");
			fail();
		} catch (CopException e) {
			assertEquals(CopException.CopError.INVALID_VERIFICATION_KEY, e.GetFirstError());
		}
		sdk.SendVerification(phone, LoginType.Phone, server.account.lastCode(phone));

		UserData data = sdk.GetUserData();
		// Index 1 because index 0 is the phone given at signup.
		assertEquals(phone, data.GetPhoneLogin(1).Login);
		assertTrue(data.GetPhoneLogin(1).Verified);
		sdk.Logout();
		// The added phone signs in with the same password, this time without saving credentials.
		sdk.Login(phone, PASSWORD, LoginType.Phone, false);
		assertTrue(sdk.IsLoggedin());
	}

	@Test
	public void settingFileIsStoredOnTheAccount() throws Exception
	{
		signUp();
		sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
		String xml = "<BandSettings><BandName>My Nabu</BandName></BandSettings>";
		sdk.SetSetting("Devices\\Nabu\\Settings", "band1.xml", xml);
		// Scans every Robolectric log message, whatever its tag, for the setting's contents.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("My Nabu")); // the setting's value stays out of the system log

		// another phone: no local copy, the setting comes from the server
		context.getSharedPreferences(EMAIL, 0).edit().clear().commit();
		SettingData setting = sdk.GetSetting("Devices\\Nabu\\Settings", "band1.xml");
		// GetSource reports where the data came from: SERVER here, LOCAL when a saved copy is
		// used.
		assertEquals(SettingData.SettingSource.SERVER, setting.GetSource());
		assertEquals(xml, setting.GetString());
	}

	@Test
	public void wrongPasswordGivesTheServersMessage() throws Exception
	{
		signUp();
		try {
			sdk.Login(EMAIL, "wrongpass1", LoginType.Email, true);
			fail();
		} catch (AuthenticationException e) {
			// Both the COP error code and the server's message text reach the
			// AuthenticationException.
			assertEquals(CopException.CopError.AUTHENTICATION_FAILED, e.GetFirstError());
			assertEquals("The login or password is incorrect", e.GetMessage());
		}
		// A failed login leaves no user signed in.
		assertFalse(sdk.IsLoggedin());
	}

	@Test(expected = InvalidTokenException.class)
	public void expiredTokenGivesInvalidTokenException() throws Exception
	{
		signUp();
		sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
		// Revoking the token on the server makes the next authenticated call throw
		// InvalidTokenException.
		server.account.revoke(sdk.GetCurrentUser().GetToken());
		sdk.GetUserData();
	}

	@Test
	public void unreachableServerKeepsTheSession() throws Exception
	{
		signUp();
		sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
		// Saves a local copy that the unreachable case below falls back on.
		sdk.SetSetting("Devices\\Nabu\\Settings", "band1.xml", "<BandSettings/>");

		// Starting and then stopping another server yields a URL with nothing listening.
		StandInServer gone = StandInServer.start();
		gone.stop();
		System.setProperty("nabu.server", gone.url);
		try {
			sdk.GetUserData();
			fail();
		} catch (CopException e) {
			// The error is NO_SERVER_RESPONSE, and the assertions below show the session is kept.
			assertEquals(CopException.CopError.NO_SERVER_RESPONSE, e.GetFirstError());
		}
		// GetSetting falls back to the local copy saved above.
		SettingData setting = sdk.GetSetting("Devices\\Nabu\\Settings", "band1.xml");
		assertEquals(SettingData.SettingSource.LOCAL, setting.GetSource());
		assertEquals("<BandSettings/>", setting.GetString());
		assertTrue(sdk.IsLoggedin());

		// back online, the same session goes on
		System.setProperty("nabu.server", server.url);
		// The same user data is readable again without signing in anew.
		assertEquals("runner01", sdk.GetUserData().GetRazerId());
	}
}
