/*
 * ISocialNetwork holding one access token; BuidXml emits a Facebook provider element and an
 * access-token element with that token, and Clone copies the token into a new instance.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.synapsesdk.ISocialNetwork;

public class FacebookSocialNetwork implements ISocialNetwork {
	private String m_key;

	public FacebookSocialNetwork(String token) {
		m_key = token;
	}
	
	@Override
	public ISocialNetwork Clone() {
		return new FacebookSocialNetwork(m_key);
	}

	@Override
	public String BuidXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<provider>Facebook</provider>\n");
		sb.append("<access-token>").append(m_key).append("</access-token>\n");
		return sb.toString();
	}

}
