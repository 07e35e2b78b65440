/*
 * Serializes Simple XML annotated objects to a string with a new Persister per call; write
 * failures are logged with their message under the XMLUtils tag.
 */
package com.tallavik.android.nabu.xml;

import com.tallavik.android.nabu.utilities.Logger;

import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

public class XMLUtils {

    public XMLUtils() {
    }

    /** Writes an annotated model as XML; null when it cannot. */
    public String parseXML(Object obj) {
        StringWriter writer = new StringWriter();
        try {
            new Persister().write(obj, writer);
        } catch (Exception e) {
            Logger.e("XMLUtils", e.getMessage());
            return null;
        }
        return writer.toString();
    }
}
