/*
 * Empty common superclass of COP, COPResponse and Menu; it adds no state or behaviour.
 */
package com.tallavik.android.nabu.xml.models;

public class BaseXML {

    public BaseXML() {

    }
}
