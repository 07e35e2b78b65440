/*
 * Client platform description sent in ProductCOP; the constructor fixes OS to Android and blanks
 * SKU, OSVer and Arch.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Platform {

	@Element
	public String SKU;

	@Element
	public String Locale;

	@Element
	public String OSVer;

	@Element
	public String OS;

	@Element(required = false)
	public String Arch;

	@Element
	public String Mfr;

	@Element
	public String Model;

	/**
	 * Locale, Mfr and Model stay null here but are required, so they must be set before
	 * serializing.
	 */
	public Platform() {
		this.SKU = "";
		this.OSVer = "";
		this.OS = "Android";
		this.Arch = "";
	}
}
