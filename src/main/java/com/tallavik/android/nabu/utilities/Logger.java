package com.tallavik.android.nabu.utilities;

import android.util.Log;

public class Logger {

	 static boolean enableLOG = false; //this keep the application logs enable

	public static void i(String x, String y) {
		if (enableLOG)
			Log.i(x, y + " ");
	}

	public static void e(String x, String y) {
		if (enableLOG) Log.e(x, y + " ");
	}

	public static void e(String x, int y) {
		if (enableLOG) Log.e(x, y + " ");
	}
	public static void d(String x, String y) {
		if (enableLOG) Log.d(x, y + " ");
	}

	public static void e(String y) {
		if (enableLOG) Log.e("LOG", y + " ");
	}

	public static void e(int y) {
		if (enableLOG) Log.e("LOG", y + " ");
	}

}
