/*
 * JSON model of a single integer status, which stays -1 when the key is absent.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NabuStatus {
    @JsonProperty("status")
    public int status = -1;
}
