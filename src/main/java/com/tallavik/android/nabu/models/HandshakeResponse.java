/*
 * JSON model of a handshake reply; each field stays -1 when its key is absent from the JSON.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HandshakeResponse {
    @JsonProperty("handshake_id")
    public int handShakeId = -1;
    @JsonProperty("status")
    public int status = -1;
}
