/*
 * Validated signup form: the constructor runs each setter, and each setter rejects bad input with
 * an argument exception that names the field through one of the FIELD_ constants. An instance
 * built without an exception therefore holds a well-formed email, phone and password. The id goes
 * into the nested user profile, and an optional social network is kept through its Clone result.
 */
package com.tallavik.synapsesdk;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupRequest
{
    public UserData UserProfile = new UserData();
    public static final String FIELD_EMAIL = "SignupRequest Email";
    public static final String FIELD_PHONE = "SignupRequest Phone";
    public static final String FIELD_PASSWORD = "SignupRequest Password";

    private String m_password;
    private String m_email;
    private String m_phone;
    private boolean m_transferPhone;

    /**
     * Checks run in the order email, phone, then password, so only the first invalid field is
     * reported; transfer-phone starts as false.
     */
    public SignupRequest(String razerId, String email, String phone, String password)
            throws RazerArgumentException {
        UserProfile.SetRazerId(razerId);
        SetEmail(email);
        SetPhone(phone);
        SetPassword(password);

        SetTransferPhone(false);
    }

    public String GetEmail()
    {
        return m_email;
    }

    public void SetEmail(String email)throws RazerArgumentException
    {
        if (TextUtils.isEmpty(email))
        {
            throw new RazerArgumentException(FIELD_EMAIL, "Email cannot be NULL or empty");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new RazerArgumentException(FIELD_EMAIL, "Email address is not well-formed");
        }

        m_email = email;
    }

    public String GetPhone()
    {
        return m_phone;
    }

    public void SetPhone(String phone)throws RazerArgumentException
    {
        if (TextUtils.isEmpty(phone))
        {
            throw new RazerArgumentException(FIELD_PHONE, "Phone cannot be NULL or empty");
        }
        // Accepts a plus sign followed by 7 to 15 digits: "+1234567" passes, while "+123456" and
        // "1234567" fail.
        Pattern pattern = Pattern.compile("^\\+[0-9]{6,14}[0-9]$");
        Matcher matcher = pattern.matcher(phone);

        if (!matcher.matches()) {
            throw new RazerArgumentException(FIELD_PHONE, "Phone number is not well-formed");
        }

        m_phone = phone;
    }

    public String GetPassword()
    {
        return m_password;
    }

    public void SetPassword(String password)throws RazerArgumentException
    {
        if (TextUtils.isEmpty(password))
        {
            throw new RazerArgumentException(FIELD_PASSWORD, "Password cannot be NULL or empty");
        } else if (password.length() < 8 || password.length() > 200) {
            throw new RazerArgumentException(FIELD_PASSWORD, "Password must be between 8 and 200 characters");
        }

        m_password = password;
    }

    public boolean HasSocialNetwork()
    {
        return m_socialNetwork != null;
    }

    public ISocialNetwork GetSocialNetwork()
    {
        return m_socialNetwork;
    }

    public void SetSocialNetwork(ISocialNetwork value)
    {
        // Stores the result of value.Clone() rather than value itself; null clears the field,
        // which is what ClearSocialNetwork relies on.
        m_socialNetwork = (value == null) ? null : value.Clone();
    }

    public void ClearSocialNetwork()
    {
        SetSocialNetwork(null);
    }

    public boolean GetTrasnferPhone()
    {
        return m_transferPhone;
    }

    public void SetTransferPhone(boolean value)
    {
        m_transferPhone = value;
    }

    private ISocialNetwork m_socialNetwork;
}
