/*
 * JSON model carrying the two band ids of a handshake, both defaulting to empty strings.
 */
package com.tallavik.android.nabu.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HandShakeModel {

    @JsonProperty("band_id_1")
    public String band_id_1 = "";
    @JsonProperty("band_id_2")
    public String band_id_2 = "";
}
