/*
 * Runs the app's unattended jobs under Robolectric against StandInServer: the alarm scheduled
 * after a reboot, the upload of records left in the cache, the scheduled firmware check, and the
 * fitness and sleep sync adapters. Each test starts with a fresh server, a registered and
 * signed-in user, and one paired band that is the current device; tearDown signs out and stops the
 * server. Records are written as files under cache/nabu_data, and uploaded() waits until the
 * upload job has emptied that folder before checking what the server received.
 */
package com.tallavik.android.nabu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.network.sync.FitnessSyncService;
import com.tallavik.android.nabu.network.sync.GenericAccountService;
import com.tallavik.android.nabu.network.sync.SleepSyncService;
import com.tallavik.android.nabu.receivers.AlarmReceiver;
import com.tallavik.android.nabu.receivers.FirmwareCheckReceiver;
import com.tallavik.android.nabu.services.BLEService;
import com.tallavik.android.nabu.services.FirmwareCheckService;
import com.tallavik.android.nabu.services.NabuUploadService;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.standin.StandInBand;
import com.tallavik.standin.StandInServer;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/** The jobs that run by themselves (alarms, reboot, firmware schedule, account sync), against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The ID under which setUp pairs the band; every upload notice must carry it.
     */
    private static final String BAND = "NB00000001";
    private static final byte[] FITNESS = {24, 3, 15, 10, 0, 4, (byte) 0xb0, 0, 15, 3, (byte) 0x84, 0, 80};
    private static final byte[] SLEEP = {1, 2, 3, 4, 5, 6, 7};

    private Application app;
    private StandInServer server;
    private Device band;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        SynapseSDK sdk = SynapseSDK.GetInstance();
        // Registering and signing in before each test gives the jobs a signed-in user for their
        // server calls.
        sdk.Register(new SignupRequest("runner01", "ann@example.com", "+15551234567", "secret123"));
        sdk.Login("ann@example.com", "secret123", LoginType.Email, true);
        // The paired list and current ID are reset first because AppSingleton lives on across
        // tests, so the band added next is the only paired one.
        AppSingleton.getInstance().setPairedDeviceList(new ArrayList<Device>());
        AppSingleton.getInstance().currentDeviceID = "";
        band = new Device();
        band.macAddress = "C0:FF:EE:00:00:01";
        band.deviceId = BAND;
        band.sku = "RZ18-0001";
        band.version = "1.0.0.0";
        band.modelNumber = "Nabu1.0";
        Utility.upsertDevice(app, band);
        Utility.setCurrentDeviceID(app, BAND);
    }

    @After
    public void tearDown() {
        SynapseSDK.GetInstance().Logout();
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds. Each round runs 50 ms of main-looper work and sleeps 10 ms,
        // so both posted callbacks and background threads move on. Past the limit the test fails
        // with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The records the band handed over, kept for upload as BLEService keeps them. */
    private void recordsFromTheBand(String id) throws Exception {
        // mkdirs lets the first call create the folder; a call for another ID adds its files
        // beside the first.
        File dir = new File(app.getCacheDir(), "nabu_data");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "file_fitness_" + id + ".bin"))) {
            out.write(FITNESS);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "file_sleep_" + id + ".bin"))) {
            out.write(SLEEP);
        }
    }

    /** The fitness and sleep files are on the upload server, each announced to the Nabu API. */
    private void uploaded() throws InterruptedException {
        File dir = new File(app.getCacheDir(), "nabu_data");
        // An empty folder shows that every file was sent and removed; only then are the two
        // notices, one per file, checked.
        waitFor(() -> dir.list().length == 0);
        assertEquals(2, server.nabu.uploadNotices.size());
        for (Map<String, String> notice : server.nabu.uploadNotices) {
            assertEquals(BAND, notice.get("band_id"));
            // Each notice names its data type and the key under which the file was stored, so the
            // bytes fetched by that key must equal the array for that type.
            assertArrayEquals(notice.get("data_type").equals("fitness") ? FITNESS : SLEEP, server.upload.file(notice.get("key")));
        }
    }

    @Test
    public void afterARebootTheAlarmWakesTheBandSyncAndUploadsItsRecords() throws Exception {
        recordsFromTheBand(BAND);
        // After the boot broadcast exactly one alarm must be scheduled; firing it by hand runs
        // what the alarm would run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // The alarm starts BLEService first and NabuUploadService second. Only the upload service
        // is run here; the BLEService intent is just checked and skipped.
        assertEquals(BLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(NabuUploadService.class.getName(), upload.getComponent().getClassName());
        ServiceController<NabuUploadService> service = Robolectric.buildService(NabuUploadService.class, upload).create().startCommand(0, 1);
        uploaded();
        // The upload service stops itself once its work is done, which the test waits for after
        // the files are gone.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void eachPairedBandsRecordsAreUploadedUnderItsId() throws Exception {
        // A second paired band, which is not the current one, shows that the upload covers every
        // paired band and not just the current device.
        Device other = new Device();
        other.macAddress = "C0:FF:EE:00:00:02";
        other.deviceId = "NB00000002";
        Utility.upsertDevice(app, other);
        recordsFromTheBand(BAND);
        recordsFromTheBand(other.deviceId);
        // Started without an intent, the service still has to find both bands' files in the
        // folder.
        Robolectric.buildService(NabuUploadService.class).create().startCommand(0, 1);
        File dir = new File(app.getCacheDir(), "nabu_data");
        waitFor(() -> dir.list().length == 0);
        Set<String> sent = new HashSet<>();
        for (Map<String, String> notice : server.nabu.uploadNotices)
            sent.add(notice.get("band_id") + " " + notice.get("data_type"));
        // The set of band and type pairs must match all four files; being a set, it would not
        // notice a file announced twice.
        assertEquals(Set.of(BAND + " fitness", BAND + " sleep", other.deviceId + " fitness", other.deviceId + " sleep"), sent);
    }

    @Test
    public void firmwareCheckOnItsScheduleFindsTheBandOutOfDate() throws Exception {
        // The receiver gets an explicit broadcast, as the firmware schedule sends, and must start
        // FirmwareCheckService.
        app.sendBroadcast(new Intent(app, FirmwareCheckReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(FirmwareCheckService.class.getName(), check.getComponent().getClassName());
        ServiceController<FirmwareCheckService> service = Robolectric.buildService(FirmwareCheckService.class, check).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(AppSingleton.getInstance().getCurrentDevice(app).isLatestVersion);
    }

    /** Runs a sync as the system does: binds the adapter's service and starts a sync through its binder. */
    private void sync(Class<? extends android.app.Service> adapterService, String authority) throws Exception {
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        // Binding with the SyncAdapter action returns the adapter's binder, which is then driven
        // through the same interface the system uses.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.setupService(adapterService).onBind(new Intent("android.content.SyncAdapter")));
        // Calls on the binder are made as the system UID, as a real sync request would be.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The sync context only records the result; the heartbeat is ignored.
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.set(result); }
        }, authority, GenericAccountService.GetAccount(), new Bundle());
        waitFor(() -> finished.get() != null);
        // A result with errors fails the test.
        assertFalse(finished.get().hasError());
    }

    @Test
    public void fitnessAndSleepSyncThroughTheAccount() throws Exception {
        String fitness = "com.tallavik.android.nabu.network.sync.fitness.syncadapter";
        String sleep = "com.tallavik.android.nabu.network.sync.sleep.syncadapter";
        recordsFromTheBand(BAND);
        StandInBand.hostBluetooth();
        // Starting the main activity sets up the sync account and turns on automatic sync for both
        // authorities, which the next asserts check.
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertEquals(GenericAccountService.GetAccount(), AccountManager.get(app).getAccountsByType(GenericAccountService.ACCOUNT_TYPE)[0]);
        assertTrue(ContentResolver.getSyncAutomatically(GenericAccountService.GetAccount(), fitness));
        assertTrue(ContentResolver.getSyncAutomatically(GenericAccountService.GetAccount(), sleep));
        // Exactly one sync request is on record for the sleep authority by this point.
        assertEquals(1, ShadowContentResolver.getStatus(GenericAccountService.GetAccount(), sleep).syncRequests);

        // Fitness syncs before sleep; uploaded() then expects both files gone and two notices.
        sync(FitnessSyncService.class, fitness);
        sync(SleepSyncService.class, sleep);
        uploaded();
    }
}
