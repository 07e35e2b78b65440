/*
 * Plain record of a setting's name, path, timestamp and data URL; GetData downloads the body at
 * DataUrl and Base64-decodes it into raw bytes.
 */
package com.tallavik.synapsesdk;

import android.util.Base64;

public class Setting
{
    public String Name;
    public String Path;
    public long Timestamp;
    public String DataUrl;

    public Setting(Setting other)
    {
        this.Name = other.Name;
        this.Path = other.Path;
        this.Timestamp = other.Timestamp;
        this.DataUrl = other.DataUrl;
    }

    public Setting()
    {
        // Empty strings rather than null, so a new instance starts with no null fields.
        Name = new String();
        Path = new String();
        Timestamp = 0;
        DataUrl = new String();
    }

    public byte[] GetData()
    {
        return (Base64.decode(new String(Utilities.HttpGetBytes(DataUrl)),Base64.DEFAULT));
    }
}
