/*
 * Outcome block in COP replies. Message, Errno, Timestamp and Server are required, while a
 * structured Error and a raw ErrorList string are optional.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class RequestStatus {

	@Element
	public String Message;

	@Element
	public int Errno;

	@Element
	public String Timestamp;

	@Element
	public String Server;
	
	@Element(required = false)
    public Error Error;
	
	@Element(required = false)
    public String ErrorList;
}
