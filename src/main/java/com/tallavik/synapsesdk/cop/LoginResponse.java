/*
 * Reads the ID and Token text under User from a login reply; both getters return null until those
 * elements have been parsed.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

public class LoginResponse extends CopResponse
{
	private String	m_serverId;
	private String	m_token;
	
	public LoginResponse()
	{
		super();
	}
	
	public String GetServerId()
	{
		return m_serverId;
	}
	
	public String GetToken()
	{
		return m_token;
	}
	
	protected void Parse(RootElement responseRoot)
	{
		// An empty element stores an empty string, since the body is assigned without checks.
		Element userEl = responseRoot.getChild("User");
		userEl.getChild("ID").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				m_serverId = body;
			}
		});
		userEl.getChild("Token").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				m_token = body;
			}
		});
	}

}
