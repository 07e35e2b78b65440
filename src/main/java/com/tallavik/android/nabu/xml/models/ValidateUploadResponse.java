/*
 * Holds a single public status string and carries no serialization annotations.
 */
package com.tallavik.android.nabu.xml.models;

public class ValidateUploadResponse {
   public String status;
}
