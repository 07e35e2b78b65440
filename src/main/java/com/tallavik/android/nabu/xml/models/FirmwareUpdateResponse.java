/*
 * Reads a COP document whose required ModuleList holds firmware modules; the constructor starts
 * with an empty list.
 */
package com.tallavik.android.nabu.xml.models;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = ("COP"))
public class FirmwareUpdateResponse {

	@ElementList
	public List<Module> ModuleList;

	public FirmwareUpdateResponse() {
		ModuleList = new ArrayList<Module>();
	}
}
