/*
 * ISocialNetwork holding one access token; BuidXml emits a Google+ provider element and an
 * access-token element with that token, and Clone copies the token into a new instance.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.synapsesdk.ISocialNetwork;

public class GoogleSocialNetwork implements ISocialNetwork {
	private String m_key;

	public GoogleSocialNetwork(String token) {
		m_key = token;
	}
	@Override
	public ISocialNetwork Clone() {
		return new GoogleSocialNetwork(m_key);
	}

	@Override
	public String BuidXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<provider>Google+</provider>\n");
		sb.append("<access-token>").append(m_key).append("</access-token>\n");
		return sb.toString();
	}
}
