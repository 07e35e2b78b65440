/*
 * Immutable holder for a setting value that is decoded once from Base64 at construction and tagged
 * with whether it came from local storage or the server; the getters reinterpret the same bytes.
 */
package com.tallavik.synapsesdk;

import android.util.Base64;

public class SettingData
{
    public static enum SettingSource
    {
        LOCAL,
        SERVER,
        UNKNOWN
    }

    private final byte[] m_data;
    private final SettingSource m_source;

    public SettingSource GetSource()
    {
        return m_source;
    }

    public String GetString()
    {
        return new String(m_data);
    }

    public int GetInt()
    {
        return Integer.valueOf(GetString());
    }

    public byte[] GetBytes()
    {
        // Returns the held array itself, so a caller that edits it changes this value.
        return m_data;
    }

    SettingData(String data, SettingSource source)
    {
        m_data = Base64.decode(data,Base64.DEFAULT);
        m_source = source;
    }
}
