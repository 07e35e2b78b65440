package com.tallavik.synapsesdk;

/**
 * Constant names mix cases, and valueOf must match them exactly, e.g. "male", not "Male".
 */
public enum Gender {
	Undefined,
	
	/**
	 * Use when defining the user in a manner that is independent of his human status.
	 * Can also be used for other non-human entities to indicate an Undefined gender.
	 */
	human, 	
	
	/**
	 * Use for when the user is a human a male gender.
	 */
	male, 	

	/**
	 * Use for when the user is a human a female gender.
	 */
	female
}
