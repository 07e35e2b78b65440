/*
 * JSON model of an authentication error response; null fields are left out when it is serialised.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthError {
    @JsonProperty("error_description")
    public String errorDesc;
    @JsonProperty("error_uri")
    public String errorUri;
    @JsonProperty("error")
    public int errorCode;
}
