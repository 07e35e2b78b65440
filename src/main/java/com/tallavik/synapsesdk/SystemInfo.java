/*
 * Reports facts about the running device as strings: platform name, release, locale, CPU
 * architecture, maker, model and serial. Each static method stands alone, and the SKU and the
 * pre-API-9 serial fall back to fixed placeholder strings.
 */
package com.tallavik.synapsesdk;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Locale;

public class SystemInfo
{
    public static String GetOsName()
    {
        return "Android";
    }

    public static String GetOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String GetLocale()
    {
        // Locale.toString joins its parts with underscores, so en_US becomes en-US.
        return Locale.getDefault().toString().replace('_', '-');
    }

    public static String GetArchitecture()
    {
        return System.getProperty("os.arch");
    }

    public static String GetManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String GetModel()
    {
        return Build.MODEL;
    }

    public static String GetSku()
    {
        return "SKU-Undefined";
    }

    @TargetApi(9)
    public static String GetSerial()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Build.SERIAL;
        }

        // Build.SERIAL is not available before API level 9.
        return "SNO-Undefined";
    }
}
