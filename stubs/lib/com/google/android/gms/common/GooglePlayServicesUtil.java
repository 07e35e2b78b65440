package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (not served by Maven Central): the check answers
 * SUCCESS, so the app goes on to GCM, whose stand-in fails as GCM does on a phone without Play services.
 */
public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		// Always SUCCESS, unlike Play services, which checks the installed app.
		return ConnectionResult.SUCCESS;
	}

	/** There is no Play services app here to install or update, so no error can be mended by the user. */
	public static boolean isUserRecoverableError(int errorCode)
	{
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + errorCode + ")").create();
	}
}
