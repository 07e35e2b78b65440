/*
 * Turns a settings-list reply into a list of Setting objects using Android SAX element callbacks.
 * Parse registers listeners on SettingsList/Setting and on its Name, Path, Data and
 * UpdateTimestamp children. Each child listener writes into one shared scratch Setting, and the
 * end of each Setting element copies that scratch into the list and resets it. The list is created
 * inside Parse, so GetSettings returns null until Parse has run.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.tallavik.synapsesdk.Setting;

import java.util.ArrayList;
import java.util.List;

public class SettingListResponse extends CopResponse
{
	private List<Setting> m_settings;
	
	public List<Setting> GetSettings()
	{
		return m_settings;
	}

	@Override
	protected void Parse(RootElement responseRoot)
	{
		m_settings = new ArrayList<Setting>();
		Element settingElement = responseRoot.getChild("SettingsList").getChild("Setting");
		
		final Setting currentSetting = new Setting();
		settingElement.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				// A copy is added because the same scratch instance is reused for every entry; the
				// reset means a later entry missing a child gets an empty string or 0 instead of
				// the previous entry's value.
				m_settings.add(new Setting(currentSetting));
				currentSetting.Name = currentSetting.Path = currentSetting.DataUrl = new String();
				currentSetting.Timestamp = 0;
			}
		});
		
		settingElement.getChild("Name").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				currentSetting.Name = body;
			}
		});
		
		settingElement.getChild("Path").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				currentSetting.Path = body;
			}
		});
		
		settingElement.getChild("Data").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				currentSetting.DataUrl = body;
			}
		});
		
		settingElement.getChild("UpdateTimestamp").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					// A non-numeric timestamp is printed and skipped, so Timestamp keeps whatever
					// value it held before this element.
					currentSetting.Timestamp = Long.parseLong(body);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
