/*
 * Upload target details carried in COPResponse. Key is the only optional field, so a reply lacking
 * any other element, such as Policy or Signature, fails to parse. All values, including
 * MaxContentLength, stay strings.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Upload {

   @Element
   public String URL;

   @Element(required = false)
   public String Key;

   @Element
   public String AWSAccessKeyId;

   @Element
   public String Policy;

   @Element
   public String Signature;

   @Element
   public String ContentType;

   @Element
   public String MaxContentLength;

   @Element
   public String SuccessActionStatus;
}
