package com.tallavik.synapsesdk;

/**
 * Used when specifying an invalid argument when performing Razer specific operations
 */
public class RazerArgumentException extends IllegalArgumentException{

	private static final long serialVersionUID = -3473570528732101038L;
	private final String m_field;

	/**
	 * field names the argument that failed, for FailedFieldIs checks.
	 */
	public RazerArgumentException(String field, String message)
	{
		super(message);
		m_field = field;
	}

	public String GetField()
	{
		return m_field;
	}

	public boolean FailedFieldIs(String aField)
	{
		// Throws NullPointerException if field was null; aField itself may be null.
		return m_field.equals(aField);
	}
}
