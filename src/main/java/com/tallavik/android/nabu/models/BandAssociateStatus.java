/*
 * JSON model of a band association result: an integer status and a message.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BandAssociateStatus {
	@JsonProperty("band_status")
	public int bandStatus;
	@JsonProperty("message")
	public String message;
}
