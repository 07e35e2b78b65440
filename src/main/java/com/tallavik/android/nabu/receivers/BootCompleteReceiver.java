/*
 * Calls Utility.setAlarmManager with the receiving context on every broadcast and ignores the
 * intent's action and extras.
 */
package com.tallavik.android.nabu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.utilities.Utility;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.setAlarmManager(context);
    }
}
