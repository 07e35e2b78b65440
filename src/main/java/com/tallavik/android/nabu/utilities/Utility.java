/*
 * Gathers the app's static helpers. Paired bands live in AppSingleton and are mirrored to
 * DatabaseHelper; the current band id is kept both in AppSingleton and in a preference, and
 * loadSettings and saveSettings use it to match BandSettings rows by SerialNumber. Scan-record
 * helpers walk the BLE advertisement as length-type-data structures, and the other helpers convert
 * band bytes, notifications, units, phone numbers and network state.
 */
package com.tallavik.android.nabu.utilities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.tallavik.android.nabu.db.DatabaseHelper;
import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Country;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.models.IgnoreAppList;
import com.tallavik.android.nabu.models.NabuNotification;
import com.tallavik.android.nabu.xml.models.BandSettings;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;

public final class Utility {

    private static final String CURRENT_DEVICE_ID = "CURRENT_DEVICE_ID";
    private static final String FIRST_RUN_DONE = "FIRST_RUN_DONE";
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long ALARM_INTERVAL = 5 * 60 * 1000;

    private Utility() {
    }

    // ---- preferences, first run, current band, client grants

    /** True only the first time the app asks; the run is recorded then. */
    public static boolean isFirstRun(Context context) {
        // The first call stores FIRST_RUN_DONE and returns true; every later call returns false.
        if (SharedPrefHelper.getBooleanData(context, FIRST_RUN_DONE))
            return false;
        SharedPrefHelper.saveData(context, FIRST_RUN_DONE, true);
        return true;
    }

    public static String getCurrentDeviceID(Context context) {
        return SharedPrefHelper.getStringData(context, CURRENT_DEVICE_ID);
    }

    public static void setCurrentDeviceID(Context context, String deviceId) {
        // Updates the in-memory copy too, so loadSettings sees the new band at once; null is
        // stored as an empty string.
        AppSingleton.getInstance().currentDeviceID = deviceId;
        SharedPrefHelper.saveData(context, CURRENT_DEVICE_ID, deviceId == null ? "" : deviceId);
    }

    /** A client is authorized while its refresh token is kept under its id. */
    public static boolean isClientAuthorize(Context context, String clientId) {
        // Any non-empty value stored under the client id counts as a grant.
        return !TextUtils.isEmpty(SharedPrefHelper.getStringData(context, clientId));
    }

    /** An outside app gets the tokens of a client only if the user authorized that client for this app. */
    public static boolean isClientAuthorize(Context context, String clientId, String clientApp) {
        // Besides the grant, the app recorded under "TPT_CLIENT_APP_" + clientId must equal
        // clientApp.
        return isClientAuthorize(context, clientId) && TextUtils.equals(clientApp, SharedPrefHelper.getStringData(context, "TPT_CLIENT_APP_" + clientId));
    }

    // ---- paired bands

    public static synchronized void loadPairedDevices(Context context) {
        AppSingleton app = AppSingleton.getInstance();
        // Replaces the in-memory list with every Device row; the current id is filled from the
        // preference only when memory has none. Like the other device, settings, ignore-list and
        // log helpers, this is synchronized on Utility.
        app.setPairedDeviceList(DatabaseHelper.getInstance(context).queryAll(new Device()));
        if (TextUtils.isEmpty(app.currentDeviceID))
            app.currentDeviceID = getCurrentDeviceID(context);
    }

    public static synchronized void savePairedDevices(Context context) {
        List<Device> list = AppSingleton.getInstance().getPairedDeviceList(context);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Deleting every row before saving makes the table match the in-memory list, so bands
        // removed from the list disappear from the database.
        db.deleteAll(new Device());
        db.saveAll(list);
    }

    public static synchronized void upsertDevice(Context context, Device device) {
        List<Device> list = AppSingleton.getInstance().getPairedDeviceList(context);
        // indexOf relies on Device.equals to find the stored entry; a match is replaced in place,
        // otherwise the band is appended, and only this one device is written.
        int i = list.indexOf(device);
        if (i >= 0)
            list.set(i, device);
        else
            list.add(device);
        DatabaseHelper.getInstance(context).save(device);
    }

    // ---- band settings, keyed by the band's id in SerialNumber

    public static synchronized BandSettings loadSettings(Context context) {
        // The in-memory current id wins; the preference is the fallback.
        String id = AppSingleton.getInstance().currentDeviceID;
        if (TextUtils.isEmpty(id))
            id = getCurrentDeviceID(context);
        for (BandSettings s : DatabaseHelper.getInstance(context).queryAll(new BandSettings())) {
            // Case-insensitive; rows without SerialNumber are skipped and the first match is
            // returned, so a null id matches no row and gives null.
            if (s.SerialNumber != null && s.SerialNumber.equalsIgnoreCase(id))
                return s;
        }
        return null;
    }

    /** loadSettings, or the defaults when the band has none yet. */
    public static BandSettings loadBandSetting(Context context) {
        BandSettings s = loadSettings(context);
        return s != null ? s : new BandSettings();
    }

    public static synchronized void saveSettings(Context context, BandSettings settings) {
        // A row without a band id is tagged with the current band, memory first then preference,
        // so loadSettings can find it again.
        if (TextUtils.isEmpty(settings.SerialNumber)) {
            settings.SerialNumber = AppSingleton.getInstance().currentDeviceID;
            if (TextUtils.isEmpty(settings.SerialNumber))
                settings.SerialNumber = getCurrentDeviceID(context);
        }
        DatabaseHelper.getInstance(context).save(settings);
    }

    // ---- notification filter and phone apps

    public static synchronized IgnoreAppList getIgnoreAppList(Context context) {
        List<IgnoreAppList> list = DatabaseHelper.getInstance(context).queryAll(new IgnoreAppList());
        // Only the first row is used; with none, an empty default list is returned and nothing is
        // saved.
        return list.isEmpty() ? new IgnoreAppList() : list.get(0);
    }

    public static boolean isPackageNameNeedToIgnore(Context context, String packageName) {
        // Exact package-name match against the stored set, read from the database on every call.
        return getIgnoreAppList(context).toSet().contains(packageName);
    }

    public static List<String> getSystemPhonePackageList(Context context) {
        List<String> list = new ArrayList<String>();
        // Every activity that can handle ACTION_DIAL; a package with several such activities
        // appears once for each.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0))
            list.add(info.activityInfo.packageName);
        return list;
    }

    public static NabuNotification getNabuNoticiation(Context context, StatusBarNotification sbn) {
        NabuNotification n = new NabuNotification();
        n.type = NabuNotification.TYPE_LOCAL;
        n.priority = NabuNotification.PRIORITY_NORMAL;
        String pkg = sbn.getPackageName();
        Map<String, Integer> icons = NabuNotification.IconSet.getIconMap();
        // Starts from the default icon; each icon key, with its underscores removed, is looked for
        // in the upper-cased package name, and a later match in the map's iteration order
        // overwrites an earlier one.
        int icon = icons.get(NabuNotification.IconSet.DEFAULT);
        for (Map.Entry<String, Integer> e : icons.entrySet()) {
            if (pkg.toUpperCase(Locale.US).contains(e.getKey().replace("_", "")))
                icon = e.getValue();
        }
        // Only the low 8 bits of the icon value are kept.
        n.iconResID = (byte) icon;
        Bundle extras = sbn.getNotification().extras;
        CharSequence title = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TEXT);
        // With no title in the extras, the app's label is used, or the package name if the app
        // cannot be found; the text becomes "" when absent.
        if (TextUtils.isEmpty(title)) {
            PackageManager pm = context.getPackageManager();
            try {
                title = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            } catch (PackageManager.NameNotFoundException e) {
                title = pkg;
            }
        }
        n.text1 = title.toString();
        n.text2 = text == null ? "" : text.toString();
        return n;
    }

    // ---- alarm, dialog, network, time

    public static void setAlarmManager(Context context) {
        // Request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // the alarm manager replaces the earlier alarm rather than adding one; the receiver is
        // named by class name.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1,
                new Intent().setClassName(context, "com.tallavik.android.nabu.receivers.AlarmReceiver"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device; the first alarm fires five minutes from now, then every
        // five minutes.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL, ALARM_INTERVAL, sender);
    }

    public static void showErrorMessage(Context context, String message) {
        // A null context is skipped silently.
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getUrl(String url, List<NameValuePair> params) {
        // Parameters are URL-encoded as UTF-8, so [a=1, b=x y] gives url?a=1&b=x+y; an empty list
        // leaves a bare "?".
        return url + "?" + URLEncodedUtils.format(params, "UTF-8");
    }

    public static String getTimeZone() {
        // A zone id such as "America/New_York", not an offset.
        return TimeZone.getDefault().getID();
    }

    // ---- validation, countries, phone numbers

    public static boolean isEmailValid(String email) {
        // Null or empty fails before the platform email pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneValid(String phone) {
        // An optional leading + and 6 to 16 digits, nothing else: "+4791234567" passes, "91 23 45"
        // fails.
        return phone != null && phone.matches("\\+?[0-9]{6,16}");
    }

    public static List<Country> loadCountryList(Context context) throws JSONException {
        List<Country> list = new ArrayList<Country>();
        // Reads countrylist.json from assets and parses each element with Country.parse; malformed
        // JSON throws JSONException to the caller.
        JSONArray arr = new JSONArray(readTextFileFromAssets(context, "countrylist.json"));
        for (int i = 0; i < arr.length(); i++)
            list.add(Country.parse(arr.getJSONObject(i)));
        return list;
    }

    public static String readTextFileFromAssets(Context context, String fileName) {
        return FileUtils.readTextFileFromAssets(context, fileName);
    }

    public static String getCountryISO(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        // Tries the SIM country, then the network country, then the default locale's country.
        if (TextUtils.isEmpty(iso) && tm != null)
            iso = tm.getNetworkCountryIso();
        return TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry() : iso;
    }

    public static String getPhoneNumber(List<Country> countries, int index, String number) {
        // A null list or an index outside it gives no dial code, only the trimmed number; number
        // itself must not be null.
        String dial = countries != null && index >= 0 && index < countries.size() ? countries.get(index).dialcode : "";
        return dial + number.trim();
    }

    // ---- bytes and the band's advertisement

    /** Upper-case hex, no separator; "" for null. */
    public static String getString(byte[] data) {
        // {0x0A, (byte) 0xFF} gives "0AFF".
        StringBuilder sb = new StringBuilder();
        if (data != null)
            for (byte b : data)
                sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public static String convertToHex(byte[] data) {
        return getString(data);
    }

    /** Unsigned big-endian 16-bit value of two bytes. */
    public static int convert(byte high, byte low) {
        // For 0x01 and (byte) 0xF4 this gives 0x01F4 = 500; masking keeps the negative low byte
        // from setting the high bits.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /** The service UUIDs listed in the AD structures of a scan record. */
    public static List<UUID> parseUUIDs(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<UUID>();
        int i = 0;
        // Each AD structure is a length byte, a type byte and length - 1 data bytes; a zero length
        // ends the walk, as does reaching the end of the array.
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int len = scanRecord[i] & 0xFF;
            int type = scanRecord[i + 1] & 0xFF;
            // A length claiming more bytes than remain is cut at the array end.
            int end = Math.min(i + 1 + len, scanRecord.length);
            // Types 0x02/0x03 list 16-bit UUIDs, 0x04/0x05 32-bit and 0x06/0x07 128-bit; other
            // types give size 0 and are skipped.
            int size = type == 0x02 || type == 0x03 ? 2 : type == 0x04 || type == 0x05 ? 4 : type == 0x06 || type == 0x07 ? 16 : 0;
            // The p + size <= end test drops a trailing partial entry.
            for (int p = i + 2; size > 0 && p + size <= end; p += size) {
                ByteBuffer buf = ByteBuffer.wrap(scanRecord, p, size).order(ByteOrder.LITTLE_ENDIAN);
                if (size == 16) {
                    // 128-bit UUIDs are sent little-endian, so the first eight bytes are the low
                    // half.
                    long lsb = buf.getLong();
                    uuids.add(new UUID(buf.getLong(), lsb));
                } else {
                    long shortId = size == 2 ? buf.getShort() & 0xFFFFL : buf.getInt() & 0xFFFFFFFFL;
                    // Short ids go into the Bluetooth base UUID: bytes 03 03 0D 18 have length 3,
                    // type 3 and id 0x180D, giving 0000180d-0000-1000-8000-00805f9b34fb.
                    uuids.add(new UUID(0x0000000000001000L | (shortId << 32), 0x800000805F9B34FBL));
                }
            }
            // Moves past the length byte and the bytes it covers.
            i += 1 + len;
        }
        return uuids;
    }

    /** The band id: the manufacturer data (AD type 0xFF) as ASCII. */
    public static String getDeviceId(byte[] scanRecord) {
        return getAdText(scanRecord, 0xFF);
    }

    /** The serial the band advertises as its complete local name (AD type 0x09). */
    public static String getTempSerialNumber(byte[] scanRecord) {
        return getAdText(scanRecord, 0x09);
    }

    private static String getAdText(byte[] scanRecord, int wanted) {
        int i = 0;
        // Same walk as parseUUIDs; the first structure of the wanted type wins, and "" means none
        // was found.
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int len = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == wanted)
                return trimZeros(scanRecord, i + 2, Math.min(i + 1 + len, scanRecord.length));
            i += 1 + len;
        }
        return "";
    }

    private static String trimZeros(byte[] data, int from, int to) {
        // Trailing zero bytes are dropped, so the bytes 'A', 'B', 0, 0 give "AB"; the rest is read
        // in the platform's default charset.
        while (to > from && data[to - 1] == 0)
            to--;
        return new String(data, from, to - from);
    }

    /** A version read from the band: one number per byte, dotted ("1.2.3.0"). */
    public static String getVersion(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(sb.length() == 0 ? "" : ".").append(b & 0xFF);
        return sb.toString();
    }

    public static String getModelNumber(byte[] data) {
        // The whole array with trailing zero bytes removed.
        return trimZeros(data, 0, data.length);
    }

    public static float convertToKg(float pounds) {
        // 150 lb gives about 68.04 kg.
        return pounds * 0.45359237f;
    }

    public static float converToCm(int feet, int inch) {
        // 5 ft 10 in is 70 in, giving 177.8 cm.
        return (feet * 12 + inch) * 2.54f;
    }

    // ---- logging

    /** Logs, and with raw data tracking on appends a time-stamped line to files/nabu_log.txt. */
    public static synchronized void writeLog(Context context, String message) {
        Logger.i("NabuLog", message);
        // Everything after the log call sits in this try, so a failure to read the preference or
        // write the file is only printed and never reaches the caller.
        try {
            // RAW_DATA gates the file; it is opened in append mode and each line reads "yyyy-MM-dd
            // HH:mm:ss message".
            if (context != null && SharedPrefHelper.getBooleanData(context, "RAW_DATA")) {
                try (FileWriter w = new FileWriter(new File(context.getFilesDir(), "nabu_log.txt"), true)) {
                    w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
