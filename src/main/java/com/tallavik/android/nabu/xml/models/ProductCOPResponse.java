/*
 * Reply to ProductCOP, also rooted at COP. All four parts are required, so a reply missing any of
 * them fails to parse.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = ("COP"))
public class ProductCOPResponse {

    @Element
    public Product Product;

    @Element
    public Platform Platform;

    @Element
    public Status Status;

    @Element
    public RequestStatus RequestStatus;

}
