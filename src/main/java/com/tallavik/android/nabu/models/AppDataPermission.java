/*
 * JSON model linking an app id to its data permissions, read from the 'permissions' key.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AppDataPermission {
	@JsonProperty("app_id")
	public String appId;
	@JsonProperty("permissions")
	public List<DataPermission> list;
}
