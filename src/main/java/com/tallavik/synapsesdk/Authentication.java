package com.tallavik.synapsesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tallavik.synapsesdk.cop.LoginRequest;
import com.tallavik.synapsesdk.cop.RegisterRequest;

/**
 * Handles user authentication for the SDK
 */
class Authentication {

	/**
	 * Keys in the "SynapseSDK" preferences file. Only the typed Login overload writes LoginType,
	 * so when it is absent auto login uses the untyped overload.
	 */
	private static final String KEY_USERNAME = "Username";
	private static final String KEY_PASSWORD = "Password";
	private static final String KEY_LOGINTYPE = "LoginType";
	
	/**
	 * One session shared by the whole process; null means nobody is logged in.
	 */
	private static RazerUser m_currentUser;

	public Authentication() {}

	/**
	 * Attempts to register a new razer id with the given fields.
	 * @param email Email to be associated with the account. This is the email that can be used to login.
	 * @param razerId Razer ID for the account
	 * @param nickname Nickname for the account
	 * @param password1 Password for the account
	 * @param password2 Password confirmation
	 * @throws AuthenticationException Thrown if there are server reported errors with the account creation.
	 */
	public static void Register(String email, String razerId, String nickname, String password1, String password2) throws AuthenticationException
	{
		RegisterRequest req = new RegisterRequest(email, razerId, nickname, password1, password2);
		if(!req.Execute()) 
			throw new AuthenticationException(req.GetResponse());
	}
	
	/**
	 * Attempts to log in as a Razer User.
	 * @param username Razer ID to use when logging in.
	 * @param password Password for the account.
	 * @param savecredentials True to save credentials for auto login.
	 * @throws AuthenticationException Authentication failure.
	 */
	public static void Login(String username, String password, boolean savecredentials) throws AuthenticationException
	{
		// The old session is dropped before the request, so a failed login leaves no user logged
		// in.
		if (m_currentUser != null) {
			Logout();
		}
		LoginRequest req;
		req = new LoginRequest(username, password);
		if(!req.Execute())
			throw new AuthenticationException(req.GetResponse());
		m_currentUser = new RazerUser(req.GetResponse(), username);
		
		// Reached only after a successful login. Saved data is cleared even when savecredentials
		// is false, so stored credentials only ever belong to the last account that logged in.
		ClearSavedCredentials();
		if (savecredentials) SaveCredentials(username, password);
	}
	
	/**
	 * Attempts to log in as a Razer User.
	 * @param username Razer ID to use when logging in.
	 * @param password Password for the account.
	 * @param type Login type of the username.
	 * @param savecredentials True to save credentials for auto login.
	 * @throws AuthenticationException Authentication failure.
	 */
	public static void Login(String username, String password, LoginType type, boolean savecredentials) throws AuthenticationException
	{
		if (m_currentUser != null) {
			Logout();
		}
		LoginRequest req;
		req = new LoginRequest(username, password, type);
		if(!req.Execute())
			throw new AuthenticationException(req.GetResponse());
		m_currentUser = new RazerUser(req.GetResponse(), username);
		
		ClearSavedCredentials();
		if (savecredentials) SaveCredentials(username, password, type);
	}
	
	/**
	 * Returns true only when stored credentials exist, decrypt and log in without throwing. Any
	 * failure is logged and yields false, including a stored LoginType name that valueOf cannot
	 * match.
	 */
	public static boolean TryAutoLogin() {
		boolean success = true;
		
		try {
			SharedPreferences settings = SynapseSDK.AppContext.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
			String username = settings.getString(KEY_USERNAME, null);
			String password = settings.getString(KEY_PASSWORD, null);
			String logintype = settings.getString(KEY_LOGINTYPE, null);
			
			if (username != null && password != null) {
				username = Encryptor.Decrypt(username);
				password = Encryptor.Decrypt(password);
				// Passing true clears and re-saves the credentials after the login succeeds.
				if (logintype == null)
					Login(username, password, true);
				else
					Login(username, password, LoginType.valueOf(logintype), true);
			}
			else {
				Log.i("Authentication", "No saved login data found");
				success = false;
			}
		} catch(Exception ex) {
			Log.e("Authentication", "Autologin failed", ex);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * commit writes synchronously on the calling thread. Unlike the save methods, this has no
	 * try/catch, so SynapseSDK.AppContext must already be set.
	 */
	public static void ClearSavedCredentials() {
		Log.i("Authentication", "Clearing saved login data");
		SharedPreferences settings = SynapseSDK.AppContext.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(KEY_USERNAME);
		editor.remove(KEY_PASSWORD);
		editor.remove(KEY_LOGINTYPE);
		editor.commit();
	}
	
	/**
	 * Logs out the current user the SDK is logged into, does nothing if there
	 * isn't any user.
	 */
	public static void Logout()
	{
		if (m_currentUser == null) return;
		m_currentUser = null;
	}
	

	/**
	 * Retrieve the current logged in user.
	 * @return The user currently logged in.
	 */
	public static RazerUser GetCurrentUser()
	{
		return m_currentUser;
	}

	/**
	 * Replaces the session without touching saved credentials.
	 */
	public static void SetCurrentUser(RazerUser aUser) {
		m_currentUser = aUser;
	}
	
	/**
	 * Failures are only logged, because the login has already succeeded. The caller clears first,
	 * so no stale LoginType key remains after this untyped save.
	 */
	private static void SaveCredentials(String username, String password) {
		try {
			Log.i("Authentication", "Saving encrypted login data");
			password = Encryptor.Encrypt(password);
			username = Encryptor.Encrypt(username);
			SharedPreferences settings = SynapseSDK.AppContext.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(KEY_USERNAME, username);
			editor.putString(KEY_PASSWORD, password);
			editor.commit();
		} catch (Exception e) {
			Log.e("Authentication", "Failed to save credentials", e);
		}
	}
	
	/**
	 * Stores the type by name() so that TryAutoLogin can restore it with valueOf.
	 */
	private static void SaveCredentials(String username, String password, LoginType type) {
		try {
			Log.i("Authentication", "Saving encrypted login data");
			password = Encryptor.Encrypt(password);
			username = Encryptor.Encrypt(username);
			SharedPreferences settings = SynapseSDK.AppContext.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(KEY_USERNAME, username);
			editor.putString(KEY_PASSWORD, password);
			editor.putString(KEY_LOGINTYPE, type.name());
			editor.commit();
		} catch (Exception e) {
			Log.e("Authentication", "Failed to save credentials", e);
		}
	}
	
	/**
	 * Rewrites the password only when credentials are already stored, so a user who did not save
	 * them gets nothing written. The username and type stay as they are.
	 */
	static void UpdatePassword(String password) {
		try {
			SharedPreferences settings = SynapseSDK.AppContext.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
			String currPassword = settings.getString(KEY_PASSWORD, null);
			if (currPassword != null) {
				Log.i("Authentication", "Updating encrypted login data");
				password = Encryptor.Encrypt(password);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(KEY_PASSWORD, password);
				editor.commit();
			}
		} catch (Exception e) {
			Log.e("Authentication", "Failed to save updated password", e);
		}

	}
}
