package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not served by Maven Central): the one result code the app reads.
 */
public class ConnectionResult
{
	/**
	 * Only SUCCESS here; Play services also defines error codes.
	 */
	public static final int SUCCESS = 0;
}
