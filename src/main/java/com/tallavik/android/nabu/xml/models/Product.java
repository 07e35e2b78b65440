/*
 * Product identity and its module list, used by ProductCOP and ProductCOPResponse. Name and
 * Version are required when parsing. The constructor sets every field to an empty string or an
 * empty list, so a new Product serializes without null elements.
 */
package com.tallavik.android.nabu.xml.models;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Product {

	@Element
	public String Name;

	@Element
	public String Version;

	@Element(required = false)
	public String DeviceList;

	@Element(required = false)
	public String FileList;

	@Element(required = false)
	public String Description;
	
	@ElementList(required = false)
	public List<Module> ModuleList;
	
	public Product() {
		this.Name = "";
		this.Version = "";
		this.DeviceList = "";
		this.FileList = "";
		this.Description = "";
		this.ModuleList = new ArrayList<Module>();
	}
}
