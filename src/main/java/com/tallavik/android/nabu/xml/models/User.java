/*
 * User credentials nested in COP. ID and Token are both required and start null.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class User {

	@Element
	public String ID;

    @Element
    public String Token;

	public User() {

	}
}
