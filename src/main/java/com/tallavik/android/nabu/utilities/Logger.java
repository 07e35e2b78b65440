/*
 * Wraps android.util.Log, doing nothing unless the package-private enableLOG flag, false by
 * default, is set. Each message gets a trailing space, which also turns int values into strings.
 * The one-argument forms use the tag LOG.
 */
package com.tallavik.android.nabu.utilities;

import android.util.Log;

public class Logger {

	 static boolean enableLOG = false; //this keep the application logs enable

	public static void i(String tag, String msg) {
		if (enableLOG)
			Log.i(tag, msg + " ");
	}

	public static void e(String tag, String msg) {
		if (enableLOG) Log.e(tag, msg + " ");
	}

	public static void e(String tag, int msg) {
		if (enableLOG) Log.e(tag, msg + " ");
	}
	public static void d(String tag, String msg) {
		if (enableLOG) Log.d(tag, msg + " ");
	}

	public static void e(String msg) {
		if (enableLOG) Log.e("LOG", msg + " ");
	}

	public static void e(int msg) {
		if (enableLOG) Log.e("LOG", msg + " ");
	}

}
