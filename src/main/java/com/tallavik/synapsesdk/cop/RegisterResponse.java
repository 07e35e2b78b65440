/*
 * Extends the standard COP response with the registration-key text under the reply's User element.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

public class RegisterResponse extends CopResponse 
{
	private String m_registrationKey;
	
	public String GetRegistrationKey()
	{
		return m_registrationKey;
	}
	
	/**
	 * Only registers a listener. m_registrationKey stays null until the parser finishes
	 * User/registration-key, and stays null if the reply has no such element.
	 */
	@Override
	protected void Parse(RootElement root) 
	{
		Element user = root.getChild("User"); //$NON-NLS-1$
		Element regKey = user.getChild("registration-key");  //$NON-NLS-1$
		
		regKey.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body) 
			{
				m_registrationKey = body;
			}
		});
	}
}
