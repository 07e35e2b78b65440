/*
 * Request body written as a COP element, carrying an app id, a service code, a chunk count and the
 * user's credentials.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class COP extends BaseXML {

    @Element
    public String AppId;

    @Element(required = false)
    public String ContentType;

    @Element(required = false)
    public int NoOfChunks;

    @Element
    public String ServiceCode;

    @Element
    public User User;

    /**
     * User stays null here but is a required element, so it must be assigned before serializing.
     */
    public COP() {
        this.AppId = "miso";
        this.NoOfChunks = 1;
        this.ServiceCode = "0220";
    }
}
