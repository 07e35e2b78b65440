package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.tallavik.synapsesdk.Utilities;

public class GetSettingResponse extends CopResponse
{
	private String m_data;
	private long m_timestamp;

	public long GetTimestamp()
	{
		return m_timestamp;
	}

	/**
	 * Gets the setting's base64 text, downloaded when the server gives its URL.
	 * @return The base64 text as bytes, null if the download failed.
	 */
	public byte[] GetData()
	{
		// Null when the response held no Setting/Data element.
		if (m_data == null)
			return null;
		// A URL value is downloaded again on every call, never cached; other text is returned as
		// bytes in the platform's default charset.
		if (m_data.startsWith("http://") || m_data.startsWith("https://"))
			return Utilities.HttpGetBytes(m_data);
		return m_data.getBytes();
	}

	@Override
	protected void Parse(RootElement responseRoot)
	{
		// Only Setting/Data and Setting/UpdateTimestamp are read; when the timestamp is absent, it
		// stays 0.
		Element settingElement = responseRoot.getChild("Setting");
		settingElement.getChild("Data").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				m_data = body.trim();
			}
		});
		settingElement.getChild("UpdateTimestamp").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// A timestamp that is not a whole number throws NumberFormatException from this
				// listener.
				m_timestamp = Long.parseLong(body.trim());
			}
		});
	}
}
