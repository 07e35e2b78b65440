/*
 * Top-level outcome of a reply, with a required error number and message.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Status {

    @Element
    public int Errno;

    @Element
    public String Message;

}
