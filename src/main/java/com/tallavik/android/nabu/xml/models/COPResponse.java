/*
 * Parsed reply to a COP request: Status and RequestStatus must be present, while Upload stays null
 * when the reply omits it.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class COPResponse extends BaseXML {

    @Element
    public Status Status;

    @Element
    public RequestStatus RequestStatus;

    @Element(required = false)
    public Upload Upload;

}
