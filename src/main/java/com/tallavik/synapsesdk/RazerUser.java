package com.tallavik.synapsesdk;

import android.accounts.Account;

import com.tallavik.synapsesdk.cop.ChangePasswordRequest;
import com.tallavik.synapsesdk.cop.DeleteUserProfileRequest;
import com.tallavik.synapsesdk.cop.GetUserProfileRequest;
import com.tallavik.synapsesdk.cop.LoginResponse;
import com.tallavik.synapsesdk.cop.PutUserProfileRequest;

/**
 * One logged-in session. The server IP is set only by the login-response constructor, and the
 * account only by the account constructor.
 */
public class RazerUser {

	
    private String m_id;
    private String m_token;
    private String m_username;
    private String m_serverIp;
    private Account m_account;

    /**
     * The username is taken from the account name. The server IP stays null, which Feedback sends
     * as 0.0.0.0.
     */
    RazerUser(String token, String razerId, Account account)
    {
        m_id = razerId;
        m_token = token;
        m_username = account.name;
        m_account = account;
    }

    /**
     * The account stays null for sessions created by Login.
     */
    RazerUser(LoginResponse response, String username)
    {
        m_id = response.GetServerId();
        m_token = response.GetToken();
        m_serverIp = response.GetRequestStatus().Server;
        m_username = username;
    }
    
    /**
     * This function is used to change a user's password.
     * @param oldPassword the user's current password linked to his account.
     * @param newPassword1 a new password to link to his account.
     * @param newPassword2 a new password (same as newPassword1) to confirm his new account password.
     * @throws CopException 
     */
    void ChangePassword(String oldPassword, String newPassword1, String newPassword2) throws CopException
    {
        ChangePasswordRequest req = new ChangePasswordRequest(m_id,  m_token, oldPassword, newPassword1, newPassword2);
        if (!req.Execute()) throw new CopException(req.GetResponse());
        // Runs only after the server accepts the change. The stored password is updated only if
        // credentials were saved.
        Authentication.UpdatePassword(newPassword1);
    }

    /**
     * This function is used to get details of a particular user's profile.
     * @return If successful, the user profile data linked to the token.
     * @throws CopException 
     * @throws InvalidTokenException 
     */
    UserProfile GetUserProfile() throws CopException, InvalidTokenException {
    	GetUserProfileRequest req = new GetUserProfileRequest(m_id, m_token);
    	if (req.Execute()) {
    		return req.GetResponse().GetUserProfile();
    	} else if (req.GetResponse().IsTokenVaid()) {
    		throw new CopException(req.GetResponse());
    	} else {
    		throw new InvalidTokenException();
    	}
    }

    /**
     * This function is used to delete from a user's profile.
     * @param content the profile item to delete.
     * @throws CopException 
     * @throws InvalidTokenException 
     */
    void DeleteUserProfile(String content) throws CopException, InvalidTokenException {
    	DeleteUserProfileRequest req = new DeleteUserProfileRequest(m_id, m_token, content);
        // Same split as GetUserProfile: CopException for server errors, InvalidTokenException for
        // a rejected token.
        if (!req.Execute()) {
        	if (req.GetResponse().IsTokenVaid()) {
        		throw new CopException(req.GetResponse());
        	}
        	else {
        		throw new InvalidTokenException();
        	}
        }
    }

    /**
     * This function is used to add or overwrite to a user's profile.
     * @param profile should contain the profile information.
     * @throws CopException 
     * @throws InvalidTokenException 
     */
    void PutUserProfilie(UserProfile profile) throws CopException, InvalidTokenException {
        PutUserProfileRequest req = new PutUserProfileRequest(m_id, m_token, profile);
        if (!req.Execute()) {
        	if (req.GetResponse().IsTokenVaid()) {
        		throw new CopException(req.GetResponse());
        	}
        	else {
        		throw new InvalidTokenException();
        	}
        }
    }

    /**
     * Get the Razer Id of the user associated with this object.
     * @return User Razer Id.
     */
    public String GetId()
    {
        return m_id;
    }

    /**
     * Get the account token of the user associated with this object.
     * @return User account token.
     */
    public String GetToken() 
    {
        return m_token;
    }
    
    /**
     * Get the user name of the user associated with this object.
     * @return User name.
     */
    public String GetUsername() 
    {
        return m_username;
    }
    
    /**
     * Get the server IP of the user associated with this object.
     * @return Server IP.
     */
    public String GetServerIp()
    {
        return m_serverIp;
    }
    
    public Account GetAccount() {
    	return m_account;
    }
    
    public boolean IsOnline() {
    	// The token "Offline" marks a session with no server login. The token must not be null
    	// here.
    	return !m_token.equals("Offline");
    }
}
