/*
 * JSON model holding one app id and its integer permission status.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppPermission {
	@JsonProperty("app_id")
	public String appId;
	@JsonProperty("status")
	public int status;
}
