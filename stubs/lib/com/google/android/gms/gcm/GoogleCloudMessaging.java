package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging (Play services, not served by Maven Central): with no Play services on the
 * phone, register fails with SERVICE_NOT_AVAILABLE, as GCM does, so the app keeps no registration id.
 */
public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	public String register(String... senderIds) throws IOException
	{
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
