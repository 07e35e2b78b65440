/*
 * Optional coordinate block embedded in BandSettings; coordinates default to empty strings and
 * Enabled to 1, the value of BandSettings.On.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;

public class Location {

    @Element(required = false)
    public String Latitude = "";

    @Element(required = false)
    public String Longitude = "";

    @Element(required = false)
    public int Enabled = 1;
}
