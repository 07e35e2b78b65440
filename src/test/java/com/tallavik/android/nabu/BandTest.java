/*
 * Drives the app's Bluetooth LE jobs under Robolectric against StandInBand, whose GATT shadow
 * answers the app's writes. The tests cover authentication and key exchange, reading band
 * information, and writing settings and body data. They also cover storing fitness and sleep
 * records, showing notifications, calls and calendar reminders, firmware update mode, lost links,
 * and handshakes with nearby bands. Each test starts from Phone.freshProcess with Bluetooth hosted
 * and the UUID preference set to user-4711, from which BLEHelperUtility derives the user key.
 * Screen, a BaseBLEActivity, records the callbacks it gets so tests can wait on them with
 * Phone.idle. Handshake tests also start StandInServer with a signed-in user, and stop it and sign
 * out in finally.
 */
package com.tallavik.android.nabu;

import static com.tallavik.android.nabu.Phone.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.tallavik.android.nabu.db.DatabaseHelper;
import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.IgnoreAppList;
import com.tallavik.android.nabu.models.NabuNotification;
import com.tallavik.android.nabu.services.BLEService;
import com.tallavik.android.nabu.receivers.CalendarEventReceiver;
import com.tallavik.android.nabu.receivers.NetworkChangeReceiver;
import com.tallavik.android.nabu.services.HandshakeService;
import com.tallavik.android.nabu.services.NLService;
import com.tallavik.android.nabu.services.UploadPendingHandshakeService;
import com.tallavik.android.nabu.utilities.AbsBle;
import com.tallavik.android.nabu.utilities.AbsBleFactory;
import com.tallavik.android.nabu.utilities.BLEHelperUtility;
import com.tallavik.android.nabu.utilities.NabuBluetoothHelper;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.standin.StandInBand;
import com.tallavik.standin.StandInCalendar;
import com.tallavik.standin.StandInServer;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserData;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The band jobs over Bluetooth LE, against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBand.BandGatt.class)
public class BandTest {
    /**
     * The band's MAC, ID and serial; bandInformationIsReadAfterAuthentication expects the ID and
     * serial to be read back.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";
    private static final String ID = "NB00000001";
    private static final String SERIAL = "NABU15000000001";

    private Application app;

    /** A screen on BaseBLEActivity that records what it is handed. */
    public static class Screen extends BaseBLEActivity {
        /**
         * Copy-on-write lists, so callbacks can add entries while the test thread polls them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<byte[]> reads = new CopyOnWriteArrayList<>();

        @Override protected void onServiceConnectionSuccess() { events.add("bound"); }
        @Override public void onGattConnected(String mac) { events.add("connected"); }
        @Override public void onGattDisconnected(String mac) { events.add("disconnected"); }
        @Override public void onReadDataCompleted(Intent intent) {
            // Only answers from the manufacturer characteristic are kept, so reads lines up with
            // the manufacturer queries the test writes.
            if (BLEHelperUtility.UUID_MANUFACTURER_DATA.equals(intent.getSerializableExtra(AbsBle.EXTRA_CHARECTERISTIC)))
                reads.add(intent.getByteArrayExtra(AbsBle.EXTRA_DATA));
        }
        @Override public void onWriteDataCompleted(Intent intent) { }
        @Override public void onAuthCompleted(Intent intent) { events.add("auth"); }
        @Override public void onAuthFailed(Intent intent) { events.add("authFailed"); }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.freshProcess();
        StandInBand.hostBluetooth();
        // The UUID preference feeds the user key; every test runs as user-4711 unless keyOf swaps
        // it briefly.
        SharedPrefHelper.saveData(app, "UUID", "user-4711");
    }

    private byte[] keyOf(String user) {
        // The UUID is swapped to derive another user's key and put back straight away, so the app
        // still authenticates as user-4711.
        SharedPrefHelper.saveData(app, "UUID", user);
        byte[] key = BLEHelperUtility.getInstance().getUserKey(app);
        SharedPrefHelper.saveData(app, "UUID", "user-4711");
        return key;
    }

    /** A band this user paired before: it holds the user key and is the current band. */
    private StandInBand pairedBand() {
        return Phone.paired(StandInBand.inRange(MAC, ID, SERIAL));
    }

    private Screen screenConnectedTo(String mac) throws InterruptedException {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // connect needs the bound service, so the screen first waits for the bound event. It then
        // waits for either auth outcome, so callers check which one came.
        idle(() -> screen.events.contains("bound"));
        screen.mBluetoothLeService.connect(mac);
        idle(() -> screen.events.contains("auth") || screen.events.contains("authFailed"));
        return screen;
    }

    private AbsBle ble() {
        // The factory keeps one AbsBle per MAC while a link is up; after a failed authentication
        // the entry is gone.
        return AbsBleFactory.getAbsBleFactory().deviceList.get(MAC);
    }

    @Test
    public void newBandIsGivenTheUserKeyWrappedInTheDefaultKey() throws Exception {
        // A band that was never paired holds no user key yet. After connecting it must hold this
        // user's key, and the link must count as connected.
        StandInBand band = StandInBand.inRange(MAC, ID, SERIAL);
        Screen screen = screenConnectedTo(MAC);
        assertTrue(screen.events.contains("auth"));
        assertArrayEquals(BLEHelperUtility.getInstance().getUserKey(app), band.userKey);
        assertTrue(ble().mUpdateKeyCompleted);
        assertTrue(AppSingleton.getInstance().getConnectedDevice().contains(MAC));
    }

    @Test
    public void bandInformationIsReadAfterAuthentication() throws Exception {
        pairedBand();
        Screen screen = screenConnectedTo(MAC);
        NabuBluetoothHelper h = NabuBluetoothHelper.getNabuBluetoothHelper();
        // Six queries, each written on the manufacturer characteristic and answered on it.
        byte[][] queries = {h.getWriteManufacturerDataDeviceId(), h.getWriteManufacturerDataSKU(),
                h.getWriteManufacturerDataSerialNumber(), h.getWriteManufacturerDataFirmwareVersion(),
                h.getWriteManufacturerDataHardwareVersion(), h.getWriteManufacturerDataModelNumber()};
        for (byte[] query : queries) {
            // Each query waits for its own answer before the next one is written, so reads.get(i)
            // answers queries[i], which the asserts below rely on.
            int before = screen.reads.size();
            screen.mBluetoothLeService.writeCharacteristic(ble(), ble().manufacturerCharecteristic, query);
            idle(() -> screen.reads.size() > before);
        }
        assertEquals(ID, Utility.getModelNumber(screen.reads.get(0)));
        // One parser serves several answers: the device ID, SKU and model number are read with
        // getModelNumber, and the firmware and hardware versions with getVersion.
        assertEquals("NB-BLK-01", Utility.getModelNumber(screen.reads.get(1)));
        assertEquals(SERIAL, new String(screen.reads.get(2)));
        assertEquals("1.0.2.7", Utility.getVersion(screen.reads.get(3)));
        assertEquals("2.1.0.0", Utility.getVersion(screen.reads.get(4)));
        assertEquals("Nabu2.0", Utility.getModelNumber(screen.reads.get(5)));
    }

    @Test
    public void bandNameAndBodyDataAreWritten() throws Exception {
        StandInBand band = pairedBand();
        Screen screen = screenConnectedTo(MAC);
        screen.setBandName("Anna's band");
        UserData user = new UserData();
        user.SetFitnessUnit(UserData.FitnessUnit.Imperial);
        user.SetHeight(70);   // 5 ft 10 in
        user.SetWeight(154);  // lb
        screen.mBluetoothLeService.writeCharacteristic(ble(), ble().settingCharecteristic,
                NabuBluetoothHelper.getNabuBluetoothHelper().getWriteDataBioData(user));
        assertEquals("Anna's band", band.name());
        byte[] bio = band.written(0x02);
        // Bytes 2–3 and 4–5 of the body-data write are big-endian. The expected 177 and 69 are 70
        // in (177.8 cm) and 154 lb (69.85 kg) in whole units with the fraction dropped.
        assertEquals(177, ((bio[2] & 0xFF) << 8) | (bio[3] & 0xFF));
        assertEquals(69, ((bio[4] & 0xFF) << 8) | (bio[5] & 0xFF));
    }

    @Test
    public void settingsAreWrittenWhenTheBandLinks() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is fixed so the DND hours convert the same on any machine, and it
        // is restored in finally so later tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            StandInBand band = pairedBand();
            BandSettings s = new BandSettings();
            s.Brightness = BandSettings.High;
            s.ScreenTimeOut = BandSettings._15_sec;
            s.Gesture = BandSettings.Off;
            s.DNDStart = "22:30";
            s.DNDEnd = "07:00";
            Utility.saveSettings(app, s);
            Phone.linked(band);
            assertNotNull(band.written(0x0C));
            // Each write starts with its command byte, the one passed to written, and then its own
            // length in bytes: {9, 3, 2} is command 9, three bytes long.
            assertArrayEquals(new byte[] {3, 4, 0x7a, (byte) 0xda}, band.written(0x03));
            assertArrayEquals(new byte[] {9, 3, 2}, band.written(0x09));
            assertArrayEquals(new byte[] {10, 8, 1, 4, 2, 5, 6, 0}, band.written(0x0A));
            assertArrayEquals(new byte[] {8, 3, 0}, band.written(0x08));
            // The DND times go out in UTC: 22:30 and 07:00 in a zone five and a half hours ahead
            // become 17:00 and 01:30.
            assertArrayEquals(new byte[] {5, 6, 17, 0, 1, 30}, band.written(0x05));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void fitnessAndSleepRecordsAreStoredForUpload() throws Exception {
        StandInBand band = pairedBand();
        Phone.linked(band);
        band.send(BLEHelperUtility.UUID_FITNESS, band.fitnessRecord(1710496800000L, 1200, 15, 900, 80));
        band.send(BLEHelperUtility.UUID_SLEEP, band.sleepRecord(new byte[] {1, 2, 3, 4, 5, 6, 7}));
        File dir = new File(app.getCacheDir(), "nabu_data");
        File sleep = new File(dir, "file_sleep_" + ID + ".bin");
        // The test waits for the sleep file, sent after the fitness record, before reading both
        // files.
        idle(sleep::exists);
        // 2024-03-15 10:00 GMT, steps, active minutes, distance, calories
        assertArrayEquals(new byte[] {24, 3, 15, 10, 0, 4, (byte) 0xb0, 0, 15, 3, (byte) 0x84, 0, 80},
                Files.readAllBytes(new File(dir, "file_fitness_" + ID + ".bin").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, Files.readAllBytes(sleep.toPath()));
    }

    @Test
    public void aGapInFitnessRecordsAsksTheBandToResendFromItsStart() throws Exception {
        StandInBand band = pairedBand();
        Phone.linked(band);
        // Two records 20 minutes apart leave a gap, which must make the app write command 13
        // asking for a resend.
        band.send(BLEHelperUtility.UUID_FITNESS, band.fitnessRecord(1710496800000L, 10, 1, 8, 1));
        band.send(BLEHelperUtility.UUID_FITNESS, band.fitnessRecord(1710496800000L + 20 * 60000, 10, 1, 8, 1));
        idle(() -> band.written(0x0D) != null);
        // six minutes after the last record before the gap: 2024-03-15 10:06 GMT
        assertArrayEquals(new byte[] {13, 7, 24, 3, 15, 10, 6}, band.written(0x0D));
    }

    @Test
    public void recordThatDoesNotDecryptIsNotStored() throws Exception {
        StandInBand band = pairedBand();
        Phone.linked(band);
        byte[] record = band.fitnessRecord(1710496800000L, 10, 1, 8, 1);
        // Cut to 14 bytes, the record cannot be decrypted. The whole sleep record sent after it
        // gives the test something to wait for before checking that no fitness file exists.
        band.send(BLEHelperUtility.UUID_FITNESS, Arrays.copyOf(record, 14));
        band.send(BLEHelperUtility.UUID_SLEEP, band.sleepRecord(new byte[7]));
        File dir = new File(app.getCacheDir(), "nabu_data");
        idle(() -> new File(dir, "file_sleep_" + ID + ".bin").exists());
        assertFalse(new File(dir, "file_fitness_" + ID + ".bin").exists());
    }

    @Test
    public void notificationIsShownOnTheBand() throws Exception {
        StandInBand band = pairedBand();
        NabuNotification n = new NabuNotification();
        n.iconResID = 11;
        n.text1 = "Anna";
        n.text2 = "Lunch at the usual place at noon?";
        // The notification reaches BLEService as an intent extra; the band shows its two texts
        // joined by a newline.
        Intent intent = new Intent(app, BLEService.class).putExtra(BLEService.EXTRA_NOTIFICAITON, n);
        Robolectric.buildService(BLEService.class, intent).create().startCommand(0, 1);
        idle(() -> band.notifications.contains("Anna\nLunch at the usual place at noon?"));
    }

    @Test
    public void callThatComesWhileANotificationIsSentIsShownAfterIt() throws Exception {
        StandInBand band = pairedBand();
        NabuNotification chat = new NabuNotification(), call = new NabuNotification();
        chat.text1 = "Anna";
        chat.text2 = "Lunch at noon?";
        call.priority = NabuNotification.PRIORITY_PHONE_CALL;
        call.text1 = "Incoming call";
        call.text2 = "+15557654321";
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class,
                new Intent(app, BLEService.class).putExtra(BLEService.EXTRA_NOTIFICAITON, chat)).create().startCommand(0, 1);
        idle(() -> !band.notifications.isEmpty());
        // The call goes to the same service instance while the chat is still on its way. It must
        // be shown after the chat, not dropped and not put first.
        service.withIntent(new Intent(app, BLEService.class).putExtra(BLEService.EXTRA_NOTIFICAITON, call)).startCommand(0, 2);
        // The wait ends only once the second entry holds both texts.
        idle(() -> band.notifications.size() == 2 && band.notifications.get(1).contains("\n"));
        assertEquals(Arrays.asList("Anna\nLunch at noon?", "Incoming call\n+15557654321"), band.notifications);
    }

    /** Runs the BLEService that the app started last, as Android would. */
    private void startedBLEService() {
        // Takes the next service the app started, checks that it is BLEService and runs it; tests
        // call this after the event that should start it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BLEService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(BLEService.class, intent).create().startCommand(0, 1);
    }

    private static StatusBarNotification posted(String pkg, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setContentText(text).build();
        // A posted notification with ID 7 and user ID 10123 on the chat channel, stamped with the
        // current time; only the package, title and text matter to the asserts.
        return new StatusBarNotification(pkg, pkg, 7, null, 10123, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void notificationOfAnAppReachesTheBand() throws Exception {
        StandInBand band = pairedBand();
        // NLService must start BLEService for an app's notification, which then reaches the band
        // as title and text.
        Robolectric.setupService(NLService.class).onNotificationPosted(posted("com.whatsapp", "Anna", "On my way"));
        startedBLEService();
        idle(() -> band.notifications.contains("Anna\nOn my way"));
    }

    @Test
    public void notificationOfAnIgnoredAppDoesNotReachTheBand() throws Exception {
        pairedBand();
        IgnoreAppList ignored = new IgnoreAppList();
        ignored.setList(Collections.singleton("com.example.game"));
        // The ignore list is saved to the database before the notification arrives. No started
        // service means NLService dropped it before it could reach the band.
        DatabaseHelper.getInstance(app).save(ignored);
        Robolectric.setupService(NLService.class).onNotificationPosted(posted("com.example.game", "Bonus", "Spin now"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void incomingCallIsShownOnTheBand() throws Exception {
        StandInBand band = pairedBand();
        // The ringing number is put on the telephony shadow and the state broadcast is sent. After
        // the main looper runs, the started BLEService shows the call.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15557654321");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        startedBLEService();
        idle(() -> band.notifications.contains("Incoming call\n+15557654321"));
    }

    @Test
    public void dueCalendarEventIsShownOnTheBand() throws Exception {
        StandInBand band = pairedBand();
        ShadowBuild.setManufacturer("Xiaomi");
        // The event starts in 9.5 minutes and has a 10-minute reminder, so that reminder has been
        // due for 30 seconds.
        long start = System.currentTimeMillis() + 10 * 60000 - 30000;
        StandInCalendar.onDevice().add("Dentist", start, start + 3600000, 10);
        // delivered as Android does; Robolectric drops the data part of a manifest receiver's filter
        new CalendarEventReceiver().onReceive(app, new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                Uri.parse("content://com.android.calendar/" + start)));
        startedBLEService();
        // The band shows the event title and its start time formatted as h:mm a in the default
        // locale and zone.
        idle(() -> band.notifications.contains("Dentist\n" + new SimpleDateFormat("h:mm a").format(new Date(start))));
    }

    @Test
    public void laterReminderOfACalendarEventIsShownOnTheBand() throws Exception {
        StandInBand band = pairedBand();
        ShadowBuild.setManufacturer("Xiaomi");
        // With reminders at 10 and 60 minutes and the start 59.5 minutes away, only the 60-minute
        // reminder is due.
        long start = System.currentTimeMillis() + 60 * 60000 - 30000;
        StandInCalendar.onDevice().add("Dentist", start, start + 3600000, 10, 60);
        new CalendarEventReceiver().onReceive(app, new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                Uri.parse("content://com.android.calendar/" + start)));
        startedBLEService();
        idle(() -> band.notifications.contains("Dentist\n" + new SimpleDateFormat("h:mm a").format(new Date(start))));
    }

    @Test
    public void bandGoesIntoFirmwareUpdateMode() throws Exception {
        StandInBand band = pairedBand();
        Screen screen = screenConnectedTo(MAC);
        // Writing the DFU command on the setting characteristic must switch the band into firmware
        // update mode.
        screen.mBluetoothLeService.writeCharacteristic(ble(), ble().settingCharecteristic,
                NabuBluetoothHelper.getNabuBluetoothHelper().getWriteDataDFU());
        assertTrue(band.inFirmwareUpdateMode);
    }

    @Test
    public void wrongKeyFailsTheAuthentication() throws Exception {
        StandInBand band = pairedBand();
        // The band holds another user's key, so authenticating as user-4711 must fail.
        band.userKey = keyOf("someone-else");
        Screen screen = screenConnectedTo(MAC);
        assertTrue(screen.events.contains("authFailed"));
        assertFalse(screen.events.contains("auth"));
        // A failed authentication drops the link from both the factory's list and AppSingleton's
        // connected devices.
        assertFalse(AbsBleFactory.getAbsBleFactory().deviceList.containsKey(MAC));
        assertFalse(AppSingleton.getInstance().getConnectedDevice().contains(MAC));
    }

    @Test
    public void lostConnectionIsReportedToTheListener() throws Exception {
        StandInBand band = pairedBand();
        Screen screen = screenConnectedTo(MAC);
        // Taking the band out of range must raise the disconnect callback and drop the band from
        // the connected devices.
        band.outOfRange();
        idle(() -> screen.events.contains("disconnected"));
        assertFalse(AppSingleton.getInstance().getConnectedDevice().contains(MAC));
    }

    /** Ann's account on the stand-in server, signed in. */
    private static SynapseSDK signedIn() throws Exception {
        SynapseSDK sdk = SynapseSDK.GetInstance();
        sdk.Register(new SignupRequest("runner01", "ann@example.com", "+15551234567", "secret123"));
        sdk.Login("ann@example.com", "secret123", LoginType.Email, true);
        return sdk;
    }

    @Test
    public void handshakeWithABandInRangeIsKeptOfflineAndUploadedWhenTheNetworkReturns() throws Exception {
        // Server start and sign-in are undone in finally, so a failing test does not leave them
        // behind for the next one.
        StandInServer server = StandInServer.start();
        try {
            handshake(server, signedIn().GetCurrentUser().GetId());
        } finally {
            SynapseSDK.GetInstance().Logout();
            server.stop();
        }
    }

    @Test
    public void eachHandshakeIsWithTheNearestBandOfItsScan() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            signedIn();
            StandInBand own = pairedBand();
            StandInBand far = StandInBand.inRange("C0:FF:EE:00:00:02", "NB00000002", "NABU15000000002");
            StandInBand near = StandInBand.inRange("C0:FF:EE:00:00:03", "NB00000003", "NABU15000000003");
            StandInBand later = StandInBand.inRange("C0:FF:EE:00:00:04", "NB00000004", "NABU15000000004");
            // In the first scan, near (-50) beats far (-75). The second scan has only later (-70)
            // besides the own band, which is not chosen.
            far.rssi = -75;
            near.rssi = -50;
            later.rssi = -70;
            ServiceController<HandshakeService> service = Robolectric.buildService(HandshakeService.class, new Intent(app, HandshakeService.class)
                    .putExtra(HandshakeService.BAND_MAC_ADDRESS_HANDSHAKE, MAC).putExtra(HandshakeService.BAND_ID_HANDSHAKE, ID)).create();
            // Each round restarts the service, lets the bands advertise and runs three seconds of
            // main-looper time, giving one scan per round.
            for (StandInBand[] scan : new StandInBand[][] {{own, far, near}, {own, later}}) {
                service.startCommand(0, 1);
                for (StandInBand band : scan)
                    band.advertise();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
            idle(() -> server.nabu.handshakes.size() == 2);
            // Element 2 of each handshake is the other band's ID, as handshake() shows: one
            // handshake per scan, with the strongest band.
            assertEquals("NB00000003", server.nabu.handshakes.get(0)[2]);
            assertEquals("NB00000004", server.nabu.handshakes.get(1)[2]);
        } finally {
            SynapseSDK.GetInstance().Logout();
            server.stop();
        }
    }

    @Test
    public void handshakeServiceThatTheSystemRestartsWithoutItsIntentGoesOn() {
        // A sticky service restarted by the system gets a null intent; the test passes as long as
        // onStartCommand does not throw.
        Robolectric.setupService(HandshakeService.class).onStartCommand(null, 0, 2);
    }

    private void handshake(StandInServer server, String user) throws Exception {
        StandInBand own = pairedBand();
        Phone.linked(own);
        StandInBand other = StandInBand.inRange("C0:FF:EE:00:00:02", "NB00000002", "NABU15000000002");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the handshake must be kept in preferences rather than sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        // the band tells that it shook hands: the handshake command (7) and its state
        shadowOf(app).clearStartedServices();
        own.send(BLEHelperUtility.UUID_SETTING, new byte[] {7, 1});
        // Earlier started services were cleared before the band's message, so the service waited
        // for here is the one that message started.
        idle(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(HandshakeService.class.getName(), intent.getComponent().getClassName());
        // The handshake state byte from the message, 1, is passed on as the HANDSHAKE_STATE extra.
        assertEquals(1, intent.getByteExtra(HandshakeService.HANDSHAKE_STATE, (byte) 0));
        Robolectric.buildService(HandshakeService.class, intent).create().startCommand(0, 1);
        own.advertise();
        other.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The stored list is JSON holding the current band's ID and the ID of the band it met.
        assertEquals("[{\"band_id_1\":\"NB00000001\",\"band_id_2\":\"NB00000002\"}]",
                SharedPrefHelper.getStringData(app, HandshakeService.Hand_SHAKE_LIST));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Reporting a Wi-Fi connection to NetworkChangeReceiver must start
        // UploadPendingHandshakeService, which is then run by hand.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildService(UploadPendingHandshakeService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        idle(() -> !server.nabu.handshakes.isEmpty());
        // The server gets the user ID, the own band's ID and the other band's ID, and the stored
        // list is cleared once sent.
        assertArrayEquals(new String[] {user, ID, "NB00000002"}, server.nabu.handshakes.get(0));
        assertEquals("", SharedPrefHelper.getStringData(app, HandshakeService.Hand_SHAKE_LIST));
    }
}
