/*
 * Country entry with a name, dial code and code, built from a JSON object by parse.
 */
package com.tallavik.android.nabu.models;

import org.json.JSONObject;

public class Country {
	public String dialcode;
	public String name;
	public String code;
	
	/**
	 * optString yields an empty string for a missing key, so such fields end up empty rather than
	 * null.
	 */
	public static Country parse(JSONObject object) {
		Country country = new Country();
		country.name = object.optString("name");
		country.dialcode = object.optString("dial_code");
		country.code = object.optString("code");
		return country;
	}
}
