/*
 * Receives every posted notification and forwards it to BLEService through ServiceHelper, as a
 * NabuNotification parcelable inside a Bundle. Packages on the ignore list and system phone
 * packages are not forwarded. Two static collections remember, per package, whether a notification
 * was passed through and when it was posted. They suppress ongoing notifications and repeats
 * within 5 seconds, and a removal clears the package so its next post goes through.
 */
package com.tallavik.android.nabu.services;

import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.tallavik.android.nabu.models.NabuNotification;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.ServiceHelper;
import com.tallavik.android.nabu.utilities.Utility;

import java.util.HashMap;
import java.util.HashSet;

public class NLService extends NotificationListenerService {

    private static final String TAG = NLService.class.getSimpleName();
    /**
     * Packages whose latest notification passed the throttle and has not yet been removed. It is
     * static, so it lasts as long as the process.
     */
    private static HashSet<String> notification = new HashSet<>();
    /**
     * Last accepted post time per package in milliseconds, compared against the wall clock in
     * onNotificationPosted.
     */
    private static HashMap<String, Long> notificationMap = new HashMap<String, Long>();


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i(TAG, "Notification BLEDevice");
        Log.i(TAG, "id = " + sbn.getId() + "Package Name = " + sbn.getPackageName() + ", Post time = " + sbn.getPostTime() + ", Tag = " + sbn.getTag());
        String pname = sbn.getPackageName();
        // A post is skipped only if its package is in the set and it is either ongoing or within
        // 5000 ms of the package's last accepted post. For example, a last post at 10,000 and now
        // 13,000 gives 3,000 < 5,000, so it is skipped.
        if (notification.contains(pname) && (sbn.isOngoing() || (notificationMap.containsKey(sbn.getPackageName()) && (System.currentTimeMillis() - notificationMap.get(sbn.getPackageName())) < 5 * 1000))) {
            // already forwarded, ongoing or repeated within 5 seconds: skip
        } else {
            // Recorded before the ignore check, so ignored packages are throttled the same way as
            // forwarded ones.
            notification.add(sbn.getPackageName());
            notificationMap.put(sbn.getPackageName(), sbn.getPostTime());
            // Suppressed if the package is on the app's ignore list or belongs to the system phone
            // packages.
            boolean ispresent = Utility.isPackageNameNeedToIgnore(this, sbn.getPackageName()) || Utility.getSystemPhonePackageList(this).contains(sbn.getPackageName());
            if (ispresent == false) {
                Logger.e("The Notification is not in ignore list");
                NabuNotification notification = Utility.getNabuNoticiation(this, sbn);
                Bundle bundle = new Bundle();
                bundle.putParcelable(BLEService.EXTRA_NOTIFICAITON, notification);
                ServiceHelper.getServiceHelper().startService(this, bundle, BLEService.class);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Clears only the set entry. The next post from this package skips the time check even
        // though notificationMap still holds the old time.
        notification.remove(sbn.getPackageName());
    }

}
