/*
 * Publishes the "notification" table at CONTENT_URI; every query, insert, update and delete runs
 * in TableContentProvider.
 */
package com.tallavik.android.nabu.cp;

import android.net.Uri;

/** The notification table (dao/NabuNotificationDao). */
public class NotificationContentProvider extends TableContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.tallavik.android.nabu.cp.notification/notification");

    public NotificationContentProvider() {
        super("notification", CONTENT_URI);
    }
}
