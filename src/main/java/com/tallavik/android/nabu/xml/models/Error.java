/*
 * Error details nested inside RequestStatus. Every field is an optional string, so any subset may
 * be present, and absent ones stay null.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Error {

    @Element(required = false)
    public String ArgumentValue;

    @Element(required = false)
    public String Code;

    @Element(required = false)
    public String HostId;

    @Element(required = false)
    public String ArgumentName;

    @Element(required = false)
    public String ErrorCode;

    @Element(required = false)
    public String RequestId;

    @Element(required = false)
    public String Message;


}
