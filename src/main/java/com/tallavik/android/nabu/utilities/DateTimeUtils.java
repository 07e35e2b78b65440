package com.tallavik.android.nabu.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** The time as "yyyy-MM-dd HH:mm:ss", for the created/modified columns. */
    public static String getDate(long millis) {
        // Locale.US keeps Western digits on any device locale. The time is in the default time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
