package com.tallavik.synapsesdk;

import android.content.Context;
import android.util.Log;

import com.tallavik.synapsesdk.cop.CopRequest;
import com.tallavik.synapsesdk.cop.CopResponse;
import com.tallavik.synapsesdk.cop.GetUserDataRequest;
import com.tallavik.synapsesdk.cop.LogoutRequest;
import com.tallavik.synapsesdk.cop.PutUserDataRequest;
import com.tallavik.synapsesdk.cop.RazerIdAvailableRequest;
import com.tallavik.synapsesdk.cop.RegisterRequest;
import com.tallavik.synapsesdk.cop.RequestVerificationRequest;
import com.tallavik.synapsesdk.cop.SendVerificationRequest;
import com.tallavik.synapsesdk.cop.UpdateLoginRequest;

/**
 * Entry point of the SDK: sign-in, the user's data and logins, and the settings stored on the account.
 */
public class SynapseSDK
{
	private static final String TAG = "SynapseSDK";

	/** Context whose shared preferences hold the saved login and the setting cache. */
	public static Context AppContext;

	private static SynapseSDK m_instance;

	/**
	 * Synchronized so that two threads cannot create two instances.
	 */
	public static synchronized SynapseSDK GetInstance()
	{
		if (m_instance == null)
			m_instance = new SynapseSDK();
		return m_instance;
	}

	public int GetServiceCode()
	{
		// Sent as a four-digit ServiceCode, so 220 becomes "0220".
		return 220;
	}

	public String GetProjectName()
	{
		return "Nabu";
	}

	/**
	 * Android account manager mode; the app keeps it off (false), so the login stays in the SDK's preferences.
	 */
	public void EnableAuthenticator(boolean enable)
	{
	}

	public boolean IsLoggedin()
	{
		return Authentication.GetCurrentUser() != null;
	}

	public RazerUser GetCurrentUser()
	{
		return Authentication.GetCurrentUser();
	}

	/**
	 * Logs in again with the saved credentials.
	 * @param ctx Context of the caller, may be null once AppContext is set.
	 * @return True if the saved login succeeded.
	 */
	public synchronized boolean TryAutoLogin(Context ctx)
	{
		// Only the first non-null context is kept, as its application context. Later calls never
		// replace it.
		if (AppContext == null && ctx != null)
			AppContext = ctx.getApplicationContext();
		return Authentication.TryAutoLogin();
	}

	public RefreshTokenResponse RefreshToken()
	{
		// No separate token refresh exists: a refresh is a full login with the saved credentials.
		return Authentication.TryAutoLogin() ? RefreshTokenResponse.SUCCESS : RefreshTokenResponse.FAILED;
	}

	public synchronized void Login(String login, String password, LoginType type, boolean saveCredentials) throws AuthenticationException
	{
		Authentication.Login(login, password, type, saveCredentials);
	}

	/**
	 * Ends the server session and forgets the current user; the saved credentials stay.
	 */
	public void Logout()
	{
		RazerUser user = Authentication.GetCurrentUser();
		// A failed server logout is only logged, and the local logout still runs.
		if (user != null && !new LogoutRequest(user).Execute())
			Log.w(TAG, "Logout request failed");
		Authentication.Logout();
	}

	public void ClearSavedCredentials()
	{
		Authentication.ClearSavedCredentials();
	}

	/**
	 * Creates an account.
	 * @return The registration key, which requests the verification of the new account's login.
	 */
	public String Register(SignupRequest request) throws AuthenticationException
	{
		RegisterRequest req = new RegisterRequest(request);
		// A failed registration raises the COP response as an AuthenticationException.
		if (!req.Execute())
			throw new AuthenticationException(req.GetResponse());
		return req.GetV5Response().GetRegistrationKey();
	}

	public boolean RazerIdAvailable(String razerId)
	{
		return new RazerIdAvailableRequest(razerId).Execute();
	}

	public String GetPasswordResetUrl()
	{
		return CopRequest.URL + "/password/reset";
	}

	public UserData GetUserData() throws CopException, InvalidTokenException, NotLoggedInException
	{
		GetUserDataRequest req = new GetUserDataRequest(GetLoggedInUser());
		// Throw always throws, so the return below runs only after a successful request.
		if (!req.Execute())
			Throw(req.GetResponse());
		return req.GetResponse().GetUserData();
	}

	public void PutUserData(UserData data) throws CopException, InvalidTokenException, NotLoggedInException
	{
		PutUserDataRequest req = new PutUserDataRequest(GetLoggedInUser(), data);
		if (!req.Execute())
			Throw(req.GetResponse());
	}

	public void AddLoginId(String loginId, LoginType type) throws CopException, InvalidTokenException, NotLoggedInException
	{
		UpdateLoginRequest req = new UpdateLoginRequest(GetLoggedInUser(), loginId, type, UpdateLoginRequest.UpdateType.Add);
		if (!req.Execute())
			Throw(req.GetResponse());
	}

	/**
	 * Asks the server to send a verification code to the address.
	 * @param registrationKey Key returned by Register, or null to use the logged in user.
	 */
	public void RequestVerification(String address, LoginType type, String registrationKey)
			throws NotLoggedInException, CopException, InvalidTokenException
	{
		// With a registration key, no login is needed. Without one, NotLoggedInException is thrown
		// when nobody is logged in.
		RequestVerificationRequest req = registrationKey != null
				? new RequestVerificationRequest(registrationKey, address, type)
				: new RequestVerificationRequest(GetLoggedInUser(), address, type);
		if (!req.Execute())
			Throw(req.GetResponse());
	}

	public void SendVerification(String address, LoginType type, String verificationKey) throws CopException
	{
		// No user token is involved, so every failure is a CopException, never
		// InvalidTokenException.
		SendVerificationRequest req = new SendVerificationRequest(verificationKey, address, type);
		if (!req.Execute())
			throw new CopException(req.GetResponse());
	}

	public SettingData GetSetting(String path, String name) throws InvalidTokenException, NotLoggedInException
	{
		// Called only for its check. It throws when nobody is logged in, and the user is not
		// passed on.
		GetLoggedInUser();
		return Storage.GetSettingNew(path, name);
	}

	public void SetSetting(String path, String name, String value) throws CopException, InvalidTokenException, NotLoggedInException
	{
		GetLoggedInUser();
		// Also called only for its check. The setting is then written for the path and name given.
		Storage.SetSetting(path, name, value);
	}

	private RazerUser GetLoggedInUser() throws NotLoggedInException
	{
		RazerUser user = Authentication.GetCurrentUser();
		if (user == null)
			throw new NotLoggedInException();
		return user;
	}

	private void Throw(CopResponse response) throws CopException, InvalidTokenException
	{
		// An INVALID_TOKEN code wins over any other error codes in the same response.
		if (response.IsTokenVaid())
			throw new CopException(response);
		throw new InvalidTokenException();
	}
}
