package com.tallavik.android.nabu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.NabuNotification;
import com.tallavik.android.nabu.services.BLEService;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.ServiceHelper;
import com.tallavik.android.nabu.utilities.Utility;

import java.util.List;

/**
 * A missed call is detected as RINGING followed by IDLE with no OFFHOOK in between.
 */
public class CallReceiver extends BroadcastReceiver {

    TelephonyManager telephony;
    /**
     * The listener and the flags are static, so they persist across receiver instances and
     * repeated broadcasts share one listener.
     */
    static PhoneStateListener listener;
    static boolean isRinging = false;
    static boolean callReceived = false;
    static String incomingNumber = "";

    @Override
    public void onReceive(final Context context, Intent intent) {
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is built only once per process. It keeps the context from the broadcast
        // that created it.
        if (listener == null) {
            listener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            Log.d("DEBUG", "IDLE");
                            // The call rang but never went off-hook. The flags below are reset on
                            // every IDLE, whether or not a notification was sent.
                            if (isRinging && !callReceived) {
                                if (AppSingleton.getInstance().getPairedDeviceList(context) !=
                                        null && AppSingleton.getInstance().getPairedDeviceList
                                        (context).size() > 0) {
                                    if (!isPhonepackageInIgnoreList(context)) {
                                        Logger.e("This Notification is not in ignore list");
                                        NabuNotification nabuNotification = new
                                                NabuNotification();
                                        nabuNotification.type = NabuNotification.TYPE_LOCAL;
                                        nabuNotification.priority = NabuNotification.PRIORITY_PHONE_CALL;
                                        nabuNotification.iconResID = (byte) NabuNotification
                                                .IconSet.getIconMap().get(NabuNotification.IconSet.INCOMING_CALL)
                                                .intValue();
                                        nabuNotification.text1 = context.getString(R.string
                                                .missed_call);
                                        nabuNotification.text2 = getContactName(context,
                                                CallReceiver.incomingNumber);
                                        Bundle b = new Bundle();
                                        b.putParcelable(BLEService.EXTRA_NOTIFICAITON,
                                                nabuNotification);
                                        ServiceHelper.getServiceHelper().startService(context, b,
                                                BLEService.class);
                                        // This stops listening through this instance's telephony.
                                        // The next broadcast registers again at the listen call
                                        // below.
                                        onDestroy();
                                    }
                                }
                            }
                            isRinging = false;
                            callReceived = false;
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            Log.d("DEBUG", "RINGING");
                            // The parameter shadows the static field, so the class prefix is
                            // required. The IDLE branch reads the stored number, not its own
                            // parameter.
                            CallReceiver.incomingNumber = incomingNumber;
                            // Only the first RINGING callback of a call sends a notification;
                            // repeats are ignored until IDLE or OFFHOOK clears isRinging.
                            if (!isRinging) {
                                isRinging = true;
                                Logger.e("This Notification is not in ignore list");
                                if (AppSingleton.getInstance().getPairedDeviceList(context) !=
                                        null && AppSingleton.getInstance().getPairedDeviceList
                                        (context).size() > 0) {
                                    if (!isPhonepackageInIgnoreList(context)) {
                                        NabuNotification nabuNotification = new
                                                NabuNotification();
                                        nabuNotification.type = NabuNotification.TYPE_LOCAL;
                                        nabuNotification.priority = NabuNotification.PRIORITY_PHONE_CALL;
                                        nabuNotification.iconResID = (byte) NabuNotification
                                                .IconSet.getIconMap().get(NabuNotification.IconSet.INCOMING_CALL)
                                                .intValue();
                                        nabuNotification.text1 = context.getString(R.string
                                                .incoming_call);
                                        nabuNotification.text2 = getContactName(context,
                                                incomingNumber);
                                        Bundle b = new Bundle();
                                        b.putParcelable(BLEService.EXTRA_NOTIFICAITON,
                                                nabuNotification);
                                        ServiceHelper.getServiceHelper().startService(context, b,
                                                BLEService.class);
                                        onDestroy();
                                    }
                                }
                            }
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            ///Device call state: Off-hook. At least one call exists that is dialing
                            // , active, or on hold, and no calls are ringing or waiting.
                            Log.d("DEBUG", "OFFHOOK");
                            // An answered or outgoing call sets callReceived, which keeps the
                            // following IDLE from reporting a missed call.
                            isRinging = false;
                            callReceived = true;
                            break;
                    }
                }
            };
        }
        telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Returns true if any system phone package is on the ignore list. An empty package list gives
     * false.
     */
    private boolean isPhonepackageInIgnoreList(Context ctx) {
        List<String> phonePackgeList = Utility.getSystemPhonePackageList(ctx);
        for (String packageName : phonePackgeList) {
            if (Utility.isPackageNameNeedToIgnore(ctx, packageName)) {
                return true;
            }
        }
        return false;
    }

    public void onDestroy() {
        telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Falls back to the raw number when no contact matches, when the cursor is null, when the
     * lookup throws, or when the name is empty.
     */
    private String getContactName(Context c, String phoneNumber) {
        String contactName = null;
        try {
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.Contacts._ID};
            // The number is URI-encoded so characters such as + and # stay intact in the path
            // segment.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = c.getContentResolver().query(contactUri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    Logger.i("CallReceive", "Contact Found @ " + contactName);
                } else {
                    Logger.i("CallReceive", "Contact Not Found @ " + phoneNumber);
                    contactName = phoneNumber;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (!TextUtils.isEmpty(contactName)) ? contactName : phoneNumber;
    }
}
