/*
 * Contract for a social network entry that renders XML and copies itself.
 */
package com.tallavik.synapsesdk;

public interface ISocialNetwork {
	
	String BuidXml();
	ISocialNetwork Clone();
	
}
