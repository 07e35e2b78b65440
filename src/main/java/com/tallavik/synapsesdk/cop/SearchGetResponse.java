/*
 * Collects the reply's externalids entries for one provider tag into a map from each entry's key
 * attribute to its text.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.TextElementListener;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class SearchGetResponse extends CopResponse 
{
	private Map<String, String> m_items;
	private String m_providerTag;
	
	public SearchGetResponse(String providerTag)
	{
		m_providerTag = providerTag;
	}
	
	public Map<String, String> GetItems()
	{
		return m_items;
	}
	
	/**
	 * Each call makes a fresh map, so GetItems returns null until this has run. An entry without a
	 * key attribute is dropped, and a repeated key keeps the last body.
	 */
	@Override
	protected void Parse(RootElement root) 
	{
		m_items = new HashMap<String, String>();
		Element externalIds = root.getChild("externalids"); //$NON-NLS-1$
		Element currentId = externalIds.getChild(m_providerTag);
		currentId.setTextElementListener(new TextElementListener()
		{
			String m_currentProviderId;
			
			@Override
			public void start(Attributes attrs) 
			{
				// getValue returns null when key is absent, which also clears the key left by the
				// previous entry.
				m_currentProviderId = attrs.getValue("key"); //$NON-NLS-1$
			}
			
			@Override
			public void end(String body) 
			{
				if (m_currentProviderId != null)
					m_items.put(m_currentProviderId, body);
			}
		});
	}
}
