/*
 * JSON model of one data type's permission with its integer status.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DataPermission {
	@JsonProperty("data_type")
	public String dataType;
	@JsonProperty("status")
	public int status;
}
