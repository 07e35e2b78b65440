/*
 * JSON model of a token response: scope, access and refresh tokens, token type, and expires_in as
 * an integer; accessToken has no default and stays null when absent.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Token {
    @JsonProperty("scope")
    public String scope = "";
    @JsonProperty("access_token")
    public String accessToken;
    @JsonProperty("token_type")
    public String tokenType = "";
    @JsonProperty("refresh_token")
    public String refreshToken = "";
    @JsonProperty("expires_in")
    public int expiry;
}
