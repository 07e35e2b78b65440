/*
 * Reads every calendar reminder row, then every event, and copies each event's title and times
 * onto the reminders that share its id. It then picks at most one reminder and sends it to
 * BLEService as a local notification. The first pass looks for a reminder whose alert time fell
 * within the last minute. Only if that finds nothing does a second pass take the first event that
 * starts inside its reminder window. The fields reminders, currentTime and isOnTime carry state
 * between these steps, so IdentifyReminderEvent must run before findLateReminder.
 */
package com.tallavik.android.nabu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.NabuNotification;
import com.tallavik.android.nabu.services.BLEService;
import com.tallavik.android.nabu.utilities.ServiceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarEventReceiver extends BroadcastReceiver {
    /**
     * Turns a reminder's MINUTES value into milliseconds; for example, 15 minutes gives 900000.
     */
    private static final int MINUTE_MS = 60 * 1000;
    Context ctx;
    List<EventReminder> reminders = new ArrayList<>();
    long currentTime;
    private boolean isOnTime = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The work is done only when Build.MANUFACTURER matches this one string, ignoring case; on
        // any other device the broadcast does nothing.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            ctx = context;
            Log.i("CalendarTest", "CalendarTest.onReceive called!");
            Cursor r = context.getContentResolver().query(
                    CalendarContract.Reminders.CONTENT_URI,
                    new String[]{
                            CalendarContract.Reminders.EVENT_ID,
                            CalendarContract.Reminders.MINUTES
                    },
                    null,
                    null,
                    null);

            // Each reminder row becomes its own EventReminder holding just the event id and lead
            // minutes, so an event with two reminders gets two entries.
            r.moveToFirst();
            for (int i = 0; i < r.getCount(); i++) {
                EventReminder er = new EventReminder();
                // Both columns are read as strings and parsed, so a non-numeric value would throw
                // NumberFormatException.
                er.id = Integer.parseInt(r.getString(0));
                er.minute = Integer.parseInt(r.getString(1));
                reminders.add(er);
                r.moveToNext();
            }
            r.close();

            Cursor cursor = context.getContentResolver().query(
                    CalendarContract.Events.CONTENT_URI,
                    new String[]{
                            CalendarContract.Events._ID,
                            CalendarContract.Events.TITLE,
                            CalendarContract.Events.DTSTART,
                            CalendarContract.Events.DTEND},
                    null, null, null);
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                EventReminder event = new EventReminder();
                event.id = Integer.parseInt(cursor.getString(0));
                event.name = cursor.getString(1);
                event.startTime = cursor.getLong(2);
                event.endTime = cursor.getLong(3);
                // Only events with at least one reminder row have any effect; other events are
                // read and dropped.
                addEventReminderInfo(event);
                cursor.moveToNext();
            }
            cursor.close();
            // if no reminder is due right now, look for an upcoming event within its reminder window
            IdentifyReminderEvent(context);
            if (!isOnTime) {
                findLateReminder(context);
            }
        }
    }

    private void findLateReminder(Context context) {
        for (int i = 0; i < reminders.size(); i++) {
            // A reminder matches when its event starts after now but before now plus its lead
            // time. For example, with a 15-minute reminder, an event at 10:30 and now at 10:20, we
            // get 10:20 < 10:30 < 10:35, so it is shown. Only the first match is used.
            long elapseTime = currentTime + (MINUTE_MS * reminders.get(i).minute);
            if (currentTime < reminders.get(i).startTime && reminders.get(i).startTime < elapseTime) {
                showReminder(context, reminders.get(i));
                break;
            }
        }
    }

    private void showReminder(Context context, EventReminder er) {
        if (AppSingleton.getInstance().getPairedDeviceList(context) != null && AppSingleton
                .getInstance().getPairedDeviceList(context).size() > 0) {
            NabuNotification nabuNotification = new NabuNotification();
            nabuNotification.type = NabuNotification.TYPE_LOCAL;
            nabuNotification.priority = NabuNotification.PRIORITY_NORMAL;
            nabuNotification.iconResID = (byte) NabuNotification.IconSet.getIconMap().get
                    (NabuNotification.IconSet.REMAINDER).intValue();
            // An empty or null title is replaced so that text1 is never blank.
            if (TextUtils.isEmpty(er.name)) {
                er.name = "(No title)";
            }
            nabuNotification.text1 = er.name;
            // The pattern gives text such as "9:05 AM" in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            Date d = new Date(er.startTime);
            nabuNotification.text2 = sdf.format(d);
            Bundle b = new Bundle();
            b.putParcelable(BLEService.EXTRA_NOTIFICAITON, nabuNotification);
            // The notification travels as a Parcelable in a Bundle under
            // BLEService.EXTRA_NOTIFICAITON and is started with the ctx field saved in onReceive.
            ServiceHelper.getServiceHelper().startService(ctx, b, BLEService.class);
        }
    }

    private void IdentifyReminderEvent(Context context) {

        currentTime = System.currentTimeMillis();
        for (int i = 0; i < reminders.size(); i++) {
            // This is event start minus (now plus lead time), the signed distance to the alert
            // moment. For example, with an event at 10:30, a 15-minute lead and now at 10:15:20,
            // the result is -20 s, which falls inside (-60 s, 0), so the alert fired within the
            // last minute.
            long elapseTime = reminders.get(i).startTime - (currentTime + (MINUTE_MS *
                    reminders.get(i).minute));
            if (elapseTime > -1 * MINUTE_MS && elapseTime < 0) {
                showReminder(context, reminders.get(i));
                return;
            }
        }
        // This line is reached only when no reminder matched, and it tells onReceive to try
        // findLateReminder.
        isOnTime = false;
    }

    private void addEventReminderInfo(EventReminder event) {
        // Every entry with this id is updated. A reminder whose event never appears keeps
        // startTime 0, so it cannot match either time test.
        for (int i = 0; i < reminders.size(); i++) {
            if (reminders.get(i).id == event.id) {
                reminders.get(i).name = event.name;
                reminders.get(i).startTime = event.startTime;
                reminders.get(i).endTime = event.endTime;
            }
        }
    }

    /**
     * Holds one reminder's lead minutes merged with its event's id, title and start and end times
     * in epoch milliseconds.
     */
    public class EventReminder {
        public int id;
        public int minute;
        public long endTime;
        public String name;
        public long startTime;

        @Override
        public String toString() {
            return id + "\n" + name + "\n" + minute + "\n" + (new Date(startTime)).toGMTString
                    () + "\n" + new Date(endTime).toGMTString();
        }
    }
}
