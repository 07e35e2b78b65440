/*
 * Parsed result of an upload. Bucket, Key, Location and ETag are all required, so a missing
 * element fails parsing.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class UploadResponse {

    @Element
    public String Bucket;

    @Element
    public String Key;

    @Element
    public String Location;

    @Element
    public String ETag;
}
