/*
 * Kind of identifier a username is; stored by name for auto login.
 */
package com.tallavik.synapsesdk;

public enum LoginType {
	
	Undefined,
	Email,
	Phone

}
