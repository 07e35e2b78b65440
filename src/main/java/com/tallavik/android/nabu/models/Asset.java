/*
 * Plain model of a named asset with a numeric id and an icon resource id string.
 */
package com.tallavik.android.nabu.models;

public class Asset {
	public long _id;
	public String name;
	public String iconResID;
}
