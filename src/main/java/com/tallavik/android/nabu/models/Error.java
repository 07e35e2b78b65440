/*
 * JSON model of an API error code and message; toString joins them as code:message, so 'E1' and
 * 'Bad input' give 'E1:Bad input'.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Error {
	@JsonProperty("code")
	public String errorCode = "";
	@JsonProperty("message")
	public String errorMessage = "";
	
	@Override
	public String toString() {
		return String.valueOf(errorCode) + ":" + errorMessage;
	}

}
