/*
 * Product query request written with a COP root. Product and Platform are both required and start
 * null, so set them before serializing.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = ("COP"))
public class ProductCOP {

	@Element
	public Product Product;

	@Element
	public Platform Platform;

	public ProductCOP() {

	}
}
