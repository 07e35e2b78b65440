package com.tallavik.synapsesdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds one user's account fields. Each optional field has Get, Has, Clear and Set, and every
 * Clear goes through its setter so the unset value is the one the setter stores.
 */
public class UserData
{
    //
    // Data members
    //
    private String  m_razerId;
    private String  m_lastName;
    private String  m_firstName;
    private String  m_nickname;
    private Date    m_birthdate;
    /**
     * Height and weight use 0 for unset; HasHeight and HasWeight test for a value above zero.
     */
    private float   m_height;
    private float   m_weight;
    /**
     * The enum fields hold Undefined rather than null when unset; the constructor sets them that
     * way.
     */
    private Gender  m_gender;
    private FitnessUnit m_fitnessUnit;
    private String  m_locale;
    private Language m_language;
    private Bitmap  m_avatar;
    /**
     * Both lists are created in the constructor and never reassigned, so they are never null. Add
     * appends without checking for duplicates.
     */
    private List<LoginData> m_emailLogins;
    private List<LoginData> m_phoneLogins;

    public enum FitnessUnit {
        Undefined,
        Metric,
        Imperial
    }

    /**
     * Each value carries the locale string COP expects. Undefined maps to "en", the same as
     * English, so GetCopValue alone cannot tell them apart; use HasLanguage for that.
     */
    public enum Language {
        /** Invalid locale provided. */
        Undefined("en"),

        //
        /// Language settings required for CoP
        //
        /** German (de) */
        German("de"),
        /** English (en) */
        English("en"),
        /** Spanish (es) */
        Spanish("es"),
        /** French (France) */
        French("fr"),
        /** French Canadian */
        FrenchCanadian("fr-CA"),
        /** Japanese (ja) */
        Japanese("ja"),
        /** Korean (kr) */
        Korean("kr"),
        /** Portuguese (pt-BR) */
        Portuguese("pt-BR"),
        /** Russian (ru) */
        Russian("ru"),
        /** Chinese Simplified (zh-CN) */
        ChineseSimplified("zh-CN"),
        /** Chinese Traditional (zh-TW) */
        ChineseTraditional("zh-TW");

        private final String m_copValue;

        /**
         * Constructor that sets the COP value for the respective language.
         * @param cop Locale string used by COP.
         */
        Language(String cop)
        {
            m_copValue = cop;
        }

        /**
         * Gets the locale string required by COP.
         * @return Locale string as required by COP.
         */
        public String GetCopValue()
        {
            return m_copValue;
        }
    }

    //
    // C'tors
    //
    public UserData()
    {
        // Setting the enums to Undefined here means the Has checks and GetLanguage().GetCopValue()
        // work on a fresh object.
        ClearGender();
        ClearFitnessUnit();
        ClearLanguage();
        m_emailLogins = new ArrayList<LoginData>();
        m_phoneLogins = new ArrayList<LoginData>();
    }

    //
    // Public accessors
    //

    /**
     * Gets the Razer Id of the user. The Razer Id is unique on Razer services and is used for login.
     * Value can be blank even after successful login since the user may have not set the Razer Id.
     * Maximum length = 24 characters, Minimum length = 5 characters
     * 
     * @return Returns the Razer Id of the user.
     */
    public String GetRazerId()
    {
        return m_razerId;
    }

    /**
     * Checks if user data has a Razer Id.
     * 
     * @return True if Razer Id is set, false otherwise.
     */
    public boolean HasRazerId()
    {
        return !TextUtils.isEmpty(m_razerId);
    }

    /**
     * Resets the RazerId data.
     */
    public void ClearRazerId()
    {
        SetRazerId(null);
    }

    /**
     * Sets the Razer Id of the user. The Razer Id is unique on Razer services and is used for login.
     * Maximum length = 24 characters, Minimum length = 5 characters
     * 
     * @param value Razer ID must be minimum 5 characters and maximum 24 characters.
     * 
     * @throws RazerArgumentException Throws exception if the provided value is shorter than 5 or longer than 24 characters.
     */
    public void SetRazerId(String value) throws RazerArgumentException
    {
        // Null or empty clears the field instead of failing the length check, which is what lets
        // ClearRazerId pass null. Bounds are inclusive: 5 and 24 characters are accepted, 4 and 25
        // throw.
        if (TextUtils.isEmpty(value))
        {
            m_razerId = null;
            return;
        }
        else if (value.length() < 5 || value.length() > 24)
        {
            throw new RazerArgumentException(FIELD_RAZER_ID, "RazerId must be between 5 and 24 characters");
        }

        m_razerId = value;
    }

    /**
     * Gets the Last Name of the user.
     * Value can be blank even after successful login since the user may have not set the Last Name.
     * 
     * @return Returns the Last Name of the user.
     */
    public String GetLastName()
    {
        return m_lastName;
    }

    /**
     * Checks if user data has a Last Name.
     * @return True if Last Name is set, false otherwise.
     */
    public boolean HasLastName()
    {
        return !TextUtils.isEmpty(m_lastName);
    }

    /**
     * Resets the LastName data.
     */
    public void ClearLastName()
    {
        SetLastName(null);
    }

    /**
     * Sets the Last Name of the user.
     * 
     * @param value
     *            Last Name of the user. Can be maximum 255 characters.
     * 
     * @throws RazerArgumentException
     *            Throws exception if the characters provided are greater than 255.
     */
    public void SetLastName(String value) throws RazerArgumentException
    {
        // Null is stored as unset. 255 characters are accepted, 256 throw. An empty string is
        // stored as given, and HasLastName reports false for it.
        if (value != null && value.length() > 255)
        {
            throw new RazerArgumentException(FIELD_LAST_NAME, "Last name must be less than 255 characters");
        }

        m_lastName = value;
    }

    /**
     * Gets the First Name of the user.
     * Value can be blank even after successful login since the user may have not set the First Name.
     * 
     * @return Returns the First Name of the user.
     */
    public String GetFirstName()
    {
        return m_firstName;
    }

    /**
     * Checks if user data has a First Name.
     * 
     * @return True if First Name is set, false otherwise.
     */
    public boolean HasFirstName()
    {
        return !TextUtils.isEmpty(m_firstName);
    }

    /**
     * Resets the FirstName data.
     */
    public void ClearFirstName()
    {
        SetFirstName(null);
    }

    /**
     * Sets the First Name to the provided value.
     * 
     * @param value
     *            First Name of the user. Can be maximum 255 characters.
     * @throws RazerArgumentException
     *            Throws exception if the characters provided are greater than 255.
     */
    public void SetFirstName(String value) throws RazerArgumentException
    {
        // Same rule as SetLastName: null is stored, 255 characters are accepted, 256 throw, and an
        // empty string is kept but counts as unset.
        if (value != null && value.length() > 255)
        {
            throw new RazerArgumentException(FIELD_FIRST_NAME, "First name must be less than 255 characters");
        }

        m_firstName = value;
    }

    /**
     * Gets the Nick Name or display name of the user. This is currently displayed in SynapseConnect and other
     * Razer web services. This field is optional though highly recommended to set.
     * Value can be blank even after successful login since the user may have not set the Nickname.
     * Maximum length = 100 characters, Minimum length = 3 characters
     * 
     * @return Returns the Nick Name or display name of the user.
     */
    public String GetNickname()
    {
        return m_nickname;
    }

    /**
     * Checks if user data has a Nickname.
     * 
     * @return True if Nickname is set, false otherwise.
     */
    public boolean HasNickname()
    {
        return !TextUtils.isEmpty(m_nickname);
    }

    /**
     * Resets the Nickname data.
     */
    public void ClearNickname()
    {
        SetNickname(null);
    }

    /**
     * Sets the Nick Name of the user. The Nickname is used in all SynapseConnect displays and may be displayed
     * in other Razer web services. This field is highly recommended to set.
     * Maximum length = 100 characters, Minimum length = 3 characters
     *
     * @param value Nickname must be minimum 3 characters and maximum 100 characters.
     *
     * @throws RazerArgumentException Throws exception if the provided value is shorter than 3 or longer than 100 characters.
     */
    public void SetNickname(String value) throws RazerArgumentException
    {
        // Null or empty clears the field. Otherwise bounds are inclusive: 3 and 100 characters are
        // accepted, 2 and 101 throw.
        if (TextUtils.isEmpty(value))
        {
            m_nickname = null;
            return;
        }
        if (value.length() < 3 || value.length() > 100)
        {
            throw new RazerArgumentException(FIELD_NICKNAME, "Nickname must be between 3 and 100 characters");
        }

        m_nickname = value;
    }

    /**
     * Gets the Gender of the user.
     * Value can be blank even after successful login since the user may have not set the Gender.
     * @return Returns the Gender of the user.
     */
    public Gender GetGender()
    {
        return m_gender;
    }

    /**
     * Checks if user data has a gender.
     * 
     * @return True if gender is set, false otherwise.
     */
    public boolean HasGender()
    {
        // Only Undefined counts as unset.
        return m_gender != Gender.Undefined;
    }

    /**
     * Resets the Gender data.
     */
    public void ClearGender()
    {
        SetGender(Gender.Undefined);
    }

    /**
     * Sets the Gender of the user.
     * 
     * @param value Gender of the user.
     */
    public void SetGender(Gender value)
    {
        m_gender = value;
    }

    /**
     * Gets the date of birth of the user.
     * Value can be blank even after successful login since the user may have not set the Date of Birth.
     * @return Returns the date of birth of the user.
     */
    public Date GetBirthdate()
    {
        return m_birthdate;
    }

    /**
     * Checks if user data contains a birth date.
     * 
     * @return True if birth date is set, false otherwise.
     */
    public boolean HasBirthdate()
    {
        return m_birthdate != null;
    }

    /**
     * Resets the BirthDate data.
     */
    public void ClearBirthdate()
    {
        SetBirthdate(null);
    }

    /**
     * Sets the date of birth of the user.
     * 
     * @param value
     *            Date of Birth of the user.
     */
    public void SetBirthdate(Date value)
    {
        // Stores a copy, so later changes to the caller's Date do not reach this object.
        // GetBirthdate returns the stored instance itself, though.
        m_birthdate = (value == null) ? null : (Date)value.clone();
    }

    /**
     * Gets the number of email addresses.
     * 
     * @return The number of email addresses.
     */
    public int GetEmailLoginCount()
    {
        return m_emailLogins.size();
    }

    /**
     * Gets the email address at the given position.
     * @param pos The position whose email address is to be retrieved.
     * @return The email address that is at the given position.
     */
    public LoginData GetEmailLogin(int pos)
    {
        // pos must be in [0, GetEmailLoginCount()); otherwise List.get throws
        // IndexOutOfBoundsException.
        return m_emailLogins.get(pos);
    }

    /**
     * Adds an email address.
     * @param email The email address to add.
     * @param bVerified True if email is verified, false otherwise.
     */
    public void AddEmailLogin(String email, boolean bVerified)
    {
        // we're storing a local list of email addresses
        m_emailLogins.add(new LoginData(email, bVerified));
    }

    /**
     * Gets the number of phone logins.
     * 
     * @return The number of phone logins.
     */
    public int GetPhoneLoginCount()
    {
        return m_phoneLogins.size();
    }

    /**
     * Gets the phone number at the given position.
     * @param pos The position whose phone login is to be retrieved.
     * @return The phone login that is at the given position.
     */
    public LoginData GetPhoneLogin(int pos)
    {
        // pos must be in [0, GetPhoneLoginCount()); otherwise List.get throws
        // IndexOutOfBoundsException.
        return m_phoneLogins.get(pos);
    }

    /**
     * Adds a phone login.
     * @param phone The phone login to add.
     * @param bVerified True if phone is verified, false otherwise.
     */
    public void AddPhoneLogin(String phone, boolean bVerified)
    {
        // We keep a local list.
        m_phoneLogins.add(new LoginData(phone, bVerified));
    }

    /**
     * Gets the Fitness Unit of the user
     * @return the FitnessUnit of the user
     */
    public FitnessUnit GetFitnessUnit()
    {
        return m_fitnessUnit;
    }

    /**
     * Checks if user data has a fitness unit set.
     * 
     * @return True if a Fitness unit is set, false otherwise.
     */
    public boolean HasFitnessUnit()
    {
        return m_fitnessUnit != FitnessUnit.Undefined;
    }

    /**
     * Resets the Fitness unit.
     */
    public void ClearFitnessUnit()
    {
        SetFitnessUnit(FitnessUnit.Undefined);
    }

    /**
     * Sets the Fitness Unit of the user
     * @param value the new FitnessUnit
     */
    public void SetFitnessUnit(FitnessUnit value)
    {
        m_fitnessUnit = value;
    }

    /**
     * Gets the Height of the user in centimeters.
     * @return Returns the user's height.
     */
    public float GetHeight()
    {
        return m_height;
    }

    /**
     * Checks if user data has a Height.
     * @return True if height is greater than 0, false otherwise.
     */
    public boolean HasHeight()
    {
        // Zero is a valid argument to SetHeight and is how ClearHeight marks the height as unset.
        return m_height > 0;
    }

    /**
     * Resets the Height data.
     */
    public void ClearHeight()
    {
        SetHeight(0);
    }

    /**
     * Set the Height of the User in Centimeters.
     * @param value Height of the User in Centimeters.
     * @throws RazerArgumentException If the height is provided a negative value.
     */
    public void SetHeight(float value) throws RazerArgumentException
    {
        // Only negatives are rejected. NaN passes, because every comparison with NaN is false.
        if (value < 0)
        {
            throw new RazerArgumentException(FIELD_HEIGHT, "Height cannot be negative");
        }

        m_height = value;
    }

    /**
     * Gets the Weight of the user in kilograms.
     * 
     * @return Returns the user's Weight.
     */
    public float GetWeight()
    {
        return m_weight;
    }

    /**
     * Checks if user data has a Weight.
     * @return True if weight is greater than 0, false otherwise.
     */
    public boolean HasWeight()
    {
        // Zero is a valid argument to SetWeight and is how ClearWeight marks the weight as unset.
        return m_weight > 0;
    }

    /**
     * Resets the Weight data.
     */
    public void ClearWeight()
    {
        SetWeight(0);
    }

    /**
     * Set the weight of the User in Kilograms.
     * 
     * @param value
     *            Weight of the User in Kilograms.
     * 
     * @throws RazerArgumentException
     *            If the Weight is provided a negative value.
     */
    public void SetWeight(float value) throws RazerArgumentException
    {
        // Only negatives are rejected. NaN passes, as in SetHeight.
        if (value < 0)
        {
            throw new RazerArgumentException(FIELD_WEIGHT, "Weight cannot be negative");
        }

        m_weight = value;
    }

    /**
     * Gets the user locale. REQUIRED by COP.
     * This is necessary to set properly in order to perform operations that require COP such as SetEmailList.
     * Max length is 25 characters.
     *
     * @return The user locale.
     */
    public String GetLocale()
    {
        return m_locale;
    }

    /**
     * Check if user data set has a locale.
     * @return True if a locale has been set, false otherwise.
     */
    public boolean HasLocale()
    {
        return !TextUtils.isEmpty(m_locale);
    }

    /**
     * Clears the locale data.
     */
    public void ClearLocale()
    {
        SetLocale(null);
    }

    /**
     * Sets the user locale. REQUIRED by COP.
     * This is necessary to set properly in order to perform operations that require COP such as SetEmailList.
     * Max length is 25 characters.
     *
     * @param value
     *            Locale in right format.
     * @throws RazerArgumentException
     *            Throws exception if the provided locale doesn't meet the criteria.
     */
    public void SetLocale(String value) throws RazerArgumentException
    {
        // Only null clears the field. An empty string is stored, and HasLocale reports false for
        // it. No format check is made beyond length.
        if (value == null)
        {
            m_locale = null;
            return;
        }

        // 25 characters are accepted, 26 throw.
        if (value.length() > 25)
            throw new RazerArgumentException(FIELD_LOCALE, "The locale must be less than 26 characters.");

        m_locale = value;
    }

    /**
     * Gets the application language of the user.
     * This is necessary to set properly in order to perform a site-wide application specific language setting change.
     * 
     * @return An enumeration of the application language.
     */
    public Language GetLanguage()
    {
        return m_language;
    }

    /**
     * Checks if user data has a language set.
     * 
     * @return True if a language has been set, false otherwise.
     */
    public boolean HasLanguage()
    {
        // Undefined counts as unset even though its COP value is "en".
        return m_language != Language.Undefined;
    }

    /**
     * Resets the language data. Accepts no parameters.
     */
    public void ClearLanguage()
    {
        SetLanguage(Language.Undefined);
    }

    /**
     * Sets the application language of the user.
     * This is necessary to set properly in order to perform a site-wide application specific language setting change.
     *
     * @param value
     *            Language for REST API localization.
     */
    public void SetLanguage(Language value)
    {
        m_language = value;
    }

    /**
     * Gets the avatar image of the user. The avatar image is used for display on most Razer web services.
     * 
     * @return
     *            The avatar image of the user. Null if not set.
     */
    public Bitmap GetAvatar()
    {
        return m_avatar;
    }

    /**
     * Checks if user data has a avatar image defined.
     * 
     * @return True if an avatar image is set, false otherwise.
     */
    public boolean HasAvatar()
    {
        return m_avatar != null;
    }

    /**
     * Clears the avatar data.
     */
    public void ClearAvatar()
    {
        SetAvatar(null);
    }

    /**
     * Sets teh avatar image for the user.
     *
     * @param image
     *            The avatar image.
     */
    public void SetAvatar(Bitmap image)
    {
        m_avatar = image;
    }

    /**
     * These names go into RazerArgumentException to identify which setter rejected the value.
     */
    public static final String FIELD_RAZER_ID = "UserData RazerId";
    public static final String FIELD_LAST_NAME = "UserData Last Name";
    public static final String FIELD_FIRST_NAME = "UserData First Name";
    public static final String FIELD_NICKNAME = "UserData Nickname";

    /**
     * This variable reflects the name of the parameter that must be passed into the lower level implementation
     * to give Synapse the locale of the user.
     */
    public static final String FIELD_LOCALE = "UserData Locale";

    public static final String FIELD_HEIGHT = "UserData Height";
    public static final String FIELD_WEIGHT = "UserData Weight";

    /**
     * Contains login data that consists of the login (email or phone) and verification status.
     */
    public static class LoginData {
        /**
         * Starts with an empty login rather than null.
         */
        public LoginData()
        {
            Login = "";
            Verified = false;
        }

        public LoginData(String login, boolean verified)
        {
            // No validation is done here; login may be null or empty.
            Login = login;
            Verified = verified;
        }

        /**
         * The login (email or phone).
         */
        public String Login;

        /**
         * Indicates if the login has been verified.
         */
        public boolean Verified;
    }
}
