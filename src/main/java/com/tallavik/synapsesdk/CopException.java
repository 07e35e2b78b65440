/*
 * Wraps the status of a failed server request as a checked exception: the constructor takes the
 * status message and error code list from a CopResponse, and callers read them back as plain
 * integers or as CopError constants. The nested CopError enum maps each numeric code to a name,
 * with UNKNOWN_ERROR (9999) as the fallback both for codes it does not list and for a response
 * that reports no codes at all.
 */
package com.tallavik.synapsesdk;

import android.util.Log;

import com.tallavik.synapsesdk.cop.CopResponse;

import java.util.ArrayList;
import java.util.List;

public class CopException extends Exception {
    
	private static final long serialVersionUID = -4067068257653169547L;
	/**
	 * Never empty once built from a response, since the constructor puts in UNKNOWN_ERROR when
	 * needed; GetFirstError relies on that to read index 0.
	 */
	private List<Integer> m_errorCodes;
	private String m_message;
	
	/**
	 * Copies the error codes into a new ArrayList so the two exceptions do not share one list, and
	 * carries over the message that GetMessage returns.
	 */
	public CopException(CopException copyFrom) {
		m_errorCodes = new ArrayList<Integer>(copyFrom.m_errorCodes);
		m_message = copyFrom.m_message;
	}

	CopException(CopResponse response) {
		super(response.GetRequestStatus().Message);
        m_errorCodes = response.GetRequestStatus().ErrorCodes;
        m_message = response.GetRequestStatus().Message;
        // A failed status with no codes would leave GetFirstError nothing to read, so a single
        // UNKNOWN_ERROR code (9999) is put in its place.
        if (m_errorCodes.size() == 0) {
            Log.e("CopException", "Excepion thrown with no errors");
            m_errorCodes = new ArrayList<Integer>();
            m_errorCodes.add(CopError.UNKNOWN_ERROR.GetErrorCode());
        }
    }

    public List<Integer>GetErrors()
    {
        //copy the members into the output variable so that users do not modify the exception objects
        List<Integer> copy = new ArrayList<Integer>(m_errorCodes);   
        return copy;
    }

    /**
     * Maps the first code only; for example a list of [4004, 4114] gives INVALID_PASSWORD, and a
     * code not in CopError gives UNKNOWN_ERROR.
     */
    public CopException.CopError GetFirstError()
    {
        int number = m_errorCodes.get(0);
        return CopError.GetError(number);
    }
    
    public String GetMessage()
    {
    	return m_message;
    }
    
    public enum CopError {
    	INVALID_UUID(4001),
    	INVALID_TOKEN(4002),
    	INVALID_USERNAME_OR_ACCOUNT(4003),
    	INVALID_PASSWORD(4004),
    	INVALID_SECURITY_QUESTION(4005),
    	INVALID_SECURITY_ANSWER(4006),
    	INVALID_LAST_NAME(4007),
    	INVALID_FIRST_NAME(4008),
    	INVALID_BIRTHDAY(4009),
    	INVALID_GENDER(4010),
    	INVALID_MOUSE_HAND(4011),
    	INVALID_MOUSE_GRIP(4012),
    	INVALID_EMAIL(4013),
    	INVALID_PHONE_NUMBER(4014),
    	INVALID_ADDRESS(4015),
    	INVALID_CITY(4016),
    	INVALID_ZIPCODE(4017),
    	INVALID_STATE(4018),
    	INVALID_COUNTRY(4019),
    	INVALID_LANGUAGE(4020),
    	INVALID_DOWNLOAD_URL(4022),
    	INVALID_SETTING_NAME(4023),
    	INVALID_SETTING_PATH(4024),
    	INVALID_SETTING_ORIGINAL_SIZE(4027),
    	INVALID_SERIAL_NUMBER(4028),
    	INVALID_SETTING_DATA(4029),
    	INVALID_INVITATION_MESSAGE(4030),
    	INVALID_INVITEE_NAME(4031),
    	INVALID_INVITEE_EMAIL(4032),
    	INVALID_AVATAR_TYPE(4034),
		INVALID_SERVICE_CODE(4039),
		SERVICE_NOT_FOUND2(4040),
		INVALID_LOGIN_TYPE(4041),
		INVALID_LOGIN_STATUS(4042),
    	INVALID_VERIFIED_STATE(4043),
    	INVALID_ACCOUNT_STATUS(4044),
    	INVALID_REGISTRATION_KEY(4045),
    	INVALID_VERIFICATION_KEY(4046),
    	ACCOUNT_ALREADY_EXISTS(4110),
    	PASSWORD_MISMATCH(4111),
    	NICKNAME_IN_USE(4112),
    	UNABLE_TO_CREATE_ACCOUNT(4113),
    	AUTHENTICATION_FAILED(4114),
    	USER_NOT_FOUND(4115),
    	GET_SETTING_FAILED(4116),
    	DELETE_SETTING_FAILED(4117),
    	GET_SETTING_LIST_FAILED(4040),
		UNSUPPORTED_OS(4121),
		TEMPORARILY_BANNED(4124),
		RAZER_ID_NOT_AVAILALBE(4126),
		RAZER_ID_NOT_VALID(4127),
		INVALID_HEIGHT(4201),
		INVALID_WEIGHT(4202),
		INVALID_FITNESS_UNIT(4203),
		INVALID_SNS_PROVIDER(4204),
		ADD_EMAIL_FAILED(4205),
		ADD_PHONE_FAILED(4206),
		REMOVE_EMAIL_FAILED(4207),
		REMOVE_PHONE_FAILED(4208),
    	BAD_REQUEST_FORMAT(4400),
    	UNAUTHORIZED(4401),
    	SERVICE_NOT_FOUND(4404),
    	METHOD_NOT_ALLOWED(4405),
    	BAD_SERVER_RESPONSE(4440),
    	NO_SERVER_RESPONSE(4444),
    	SERVER_ERROR(4600),
    	UNKNOWN_ERROR(9999);
        
    	private final int m_errorCode;
    	
    	CopError(int errorCode) {
    	    m_errorCode = errorCode;
    	}
    	
    	public int GetErrorCode() {
    	    return m_errorCode;
    	}
    	
    	/**
    	 * Linear search in declaration order, so a code listed twice, such as 4040, resolves to
    	 * the earlier constant, SERVICE_NOT_FOUND2; unmatched codes fall back to UNKNOWN_ERROR.
    	 */
    	public static CopError GetError(int errorCode) {
    	    CopError[] errors = values();
    	    for (CopError e : errors) {
    		if (e.GetErrorCode() == errorCode)
    		    return e;
    	    }
    	    return CopError.UNKNOWN_ERROR;
    	}
    }
    
}
