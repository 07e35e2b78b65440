package com.tallavik.android.nabu;

import static com.tallavik.android.nabu.Phone.EMAIL;
import static com.tallavik.android.nabu.Phone.PASSWORD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.listeners.BandRequestCallback;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.processors.BandAssociateProcessor;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.standin.FirmwareServer;
import com.tallavik.standin.StandInBand;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserData;

import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the main screen and its pages, from a later start of a signed-in user with a paired band. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBand.BandGatt.class)
public class MainScreenTest {
    /**
     * The Robolectric application, the same one Phone and the app's helpers read and write
     * preferences through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The SDK singleton; Phone.account registers through this same instance, so login and user
     * data are shared with the app.
     */
    private final SynapseSDK sdk = SynapseSDK.GetInstance();
    private Phone phone;

    /** Ann signed in and paired her band before (as ActivityLogin and ActivitySetup left it); she opens the app. */
    @Before
    public void setUp() throws Exception {
        // This must come first: account() reads the verification code from the server this
        // constructor starts.
        phone = new Phone();
        phone.account(true);
        // The login gives GetCurrentUser a user whose id can be saved as "UUID";
        // signingOutGoesToTheSignIn later expects that key emptied.
        sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
        SharedPrefHelper.saveData(app, "UUID", sdk.GetCurrentUser().GetId());
        // This sets the current device id, so the getCurrentDevice call on the next line returns
        // this band's record.
        Phone.paired(phone.band);
        AppSingleton.getInstance().getCurrentDevice(app).name = "Ann's Nabu";
        // Saves the paired list after the rename, so the stored record carries the name and not
        // only the in-memory one.
        Utility.savePairedDevices(app);
        // Marks the first run as past and grants notification access; it also logs the SDK out, so
        // the launch begins without the session made above.
        phone.laterStart();
        phone.launch();
        // Both waits poll for at most 30 s and fail with the name of the top screen.
        phone.on(ActivityMain.class);
        // Tests that read "connected" or write to the band rely on this link being up before they
        // start.
        phone.waitFor(() -> AppSingleton.getInstance().getConnectedDevice().contains(Phone.MAC));
    }

    @After
    public void tearDown() {
        // close() finishes the open activities, empties the singletons, logs out again and stops
        // the server.
        sdk.Logout();
        phone.close();
    }

    @Test
    public void tappingABandMakesItCurrentAndShowsItsDetails() throws Exception {
        // The spare has a MAC that differs from the one band Phone puts in range, so it can never
        // link and must show as disconnected.
        Device spare = new Device();
        spare.macAddress = "C0:FF:EE:00:00:02";
        spare.deviceId = "NB00000002";
        spare.name = "Ann's spare";
        Utility.upsertDevice(app, spare);
        // Row 0 is the band paired in setUp; the test takes row 1 to be the spare, listed after
        // it.
        phone.item("lvList", 0);
        assertEquals(app.getString(R.string.connected), phone.text("tvStatus"));
        phone.back();
        phone.item("lvList", 1);
        assertEquals("Ann's spare", phone.text("tvName"));
        // Picking a row also makes that band the current device, not only the one shown.
        assertEquals("NB00000002", AppSingleton.getInstance().getCurrentDevice(app).deviceId);
        assertEquals(app.getString(R.string.disconnected), phone.text("tvStatus"));
    }

    @Test
    public void renamingKeepsTwentyCharactersAndTheBandGetsTheName() throws Exception {
        phone.item("lvList", 0);
        phone.click("tvName");
        // "-" picks the first text field with no id, here the rename dialog's field. The
        // 25-character input cut to 20 gives "Ann's brand new Nabu".
        phone.type("-", "Ann's brand new Nabu band");
        phone.dialog("positive");
        assertEquals("Ann's brand new Nabu", phone.text("tvName"));
        phone.back();
        // The write reaches the band over BLE after the dialog closes, so this line polls instead
        // of asserting right away.
        phone.waitFor(() -> "Ann's brand new Na".equals(phone.band.name())); // the band shows 18 bytes
        assertEquals("Ann's brand new Nabu", AppSingleton.getInstance().getCurrentDevice(app).name);
    }

    @Test
    public void unpairingTheLastBandFreesItAndGoesBackToTheSetup() throws Exception {
        // Registers the band's owner on the server first; the empty callbacks leave the wait below
        // as the only check that it arrived.
        new BandAssociateProcessor(app).request(app, Phone.BAND_ID, new BandRequestCallback() {
            @Override public void onRequestSuccess(Boolean value) { }
            @Override public void onRequestFailed(String errorMessage) { }
        });
        // With an owner confirmed here, the null owner checked after unpairing shows that
        // unpairing freed the band, not that it was never taken.
        phone.waitFor(() -> phone.server.nabu.owner(Phone.BAND_ID) != null);
        phone.item("lvList", 0);
        phone.click("rlUnpair");
        phone.on(ActivitySetup.class);
        phone.waitFor(() -> phone.server.nabu.owner(Phone.BAND_ID) == null);
        assertTrue(AppSingleton.getInstance().getPairedDeviceList(app).isEmpty());
        assertFalse(AppSingleton.getInstance().getConnectedDevice().contains(Phone.MAC));
    }

    @Test
    public void firmwareUpdateDownloadsTheNewFirmwareAndTheBandRunsIt() throws Exception {
        phone.item("lvList", 0);
        phone.click("rlUpdateFirmware");
        // A non-empty change list shows that the firmware details were fetched before Update is
        // pressed.
        phone.waitFor(() -> !phone.text("tvChanges").isEmpty());
        phone.click("btnUpdate");
        phone.waitFor(() -> phone.shown("tvUptoDate"));
        assertEquals(app.getString(R.string.your_nabu_is_up_to_date_), phone.text("tvUptoDate"));
        // The band's firmware bytes, the stored device version and the shown version are checked
        // together, so all three must agree after the update.
        assertArrayEquals(new byte[] {1, 1, 0, 0}, phone.band.firmware);
        assertEquals(FirmwareServer.VERSION, AppSingleton.getInstance().getCurrentDevice(app).version);
        phone.click("btnOK");
        assertEquals("1.1.0", phone.text("tvVersion"));
    }

    @Test
    public void aBandSettingGoesToTheBandAndToTheAccount() throws Exception {
        phone.step("menu mSettings");
        phone.click("swGesture");
        // The band write is looked up by 0x08 and then compared byte for byte.
        phone.waitFor(() -> phone.band.written(0x08) != null);
        assertArrayEquals(new byte[] {8, 3, 0}, phone.band.written(0x08));
        phone.waitFor(() -> {
            try {
                // GetSetting may throw until the settings file has been uploaded, so an exception
                // counts as "not yet" and polling continues.
                return sdk.GetSetting("Devices\\Nabu\\Settings", Phone.BAND_ID + ".xml").GetString().contains("<Gestures>0</Gestures>");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void pairListsEachBondedBandOnce() throws Exception {
        // The band is already in the bonded set when the page opens, and the broadcast then
        // reports a bond; a single child means it is not listed twice.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.MAC)));
        phone.step("menu mPair");
        // Android tells that a band finished bonding
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                BluetoothDevice.BOND_BONDING).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        phone.pass(0.2);
        assertEquals(1, ((ViewGroup) phone.view("llPairedDevice")).getChildCount());
    }

    @Test
    public void shakeToDismissIsSavedWhenTheBandHasNoSettingsYet() throws Exception {
        // This test only holds while no settings have been saved yet, which setUp leaves so.
        assertNull(Utility.loadSettings(app));
        phone.step("menu mNotification");
        phone.click("swShakeToDismiss");
        assertEquals(BandSettings.Off, Utility.loadSettings(app).ShakeToDismiss);
    }

    @Test
    public void facebookIsConnectedThroughTheServicePageAndDisconnectedOnItsAccountPage() throws Exception {
        phone.step("menu mConnectedApps");
        phone.waitFor(() -> phone.shown("btnConnect"));
        phone.click("btnConnect");
        phone.web(((WebView) phone.view("webView1")).getUrl());
        phone.waitFor(() -> phone.dialog() == null && phone.shown("btnDisconnect"));
        phone.item("lvConnectedApps", 0);
        phone.on(ActivityConnectedAccount.class);
        assertEquals("facebook", phone.text("tvTitle"));
        // The id here is "btnDisConnect", spelled differently from the main page's
        // "btnDisconnect".
        phone.click("btnDisConnect");
        phone.on(ActivityMain.class);
        phone.waitFor(() -> !phone.shown("btnDisconnect") && phone.shown("btnConnect"));
    }

    @Test
    public void aRowOfAnAppWithNoAccountPageOpensNone() throws Exception {
        phone.step("menu mConnectedApps");
        phone.waitFor(() -> phone.shown("btnConnect"));
        phone.item("lvConnectedApps", 2); // GoogleMaps: Fitness is not authorized
        // Phone opens only activities of the app's own package, so a still-top ActivityMain means
        // nothing was started.
        assertTrue(phone.top() instanceof ActivityMain);
    }

    @Test
    public void marketplaceListsTheAppsAndInstallOpensTheStore() throws Exception {
        phone.step("menu mAppMarketplace");
        phone.waitFor(() -> phone.shown("tvName"));
        assertEquals("Fitness", phone.text("tvName"));
        phone.click("btnInstall");
        // An intent outside the app is only logged by Phone, and screen() returns that log, so the
        // store URI shows up in the text.
        assertTrue(phone.screen().contains("market://details?id=com.example.nabu.fitness"));
    }

    @Test
    public void openOnAnInstalledAppWithoutALauncherKeepsTheMarketplace() throws Exception {
        // Installed with no activities, so the package has no launch entry for Open to start.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.nabu.fitness";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        shadowOf(app.getPackageManager()).installPackage(p);
        phone.step("menu mAppMarketplace");
        phone.waitFor(() -> phone.shown("btnInstall"));
        assertEquals(app.getString(R.string.open), phone.text("btnInstall"));
        phone.click("btnInstall");
        // The button still showing means the click left the app on the marketplace instead of
        // failing.
        assertTrue(phone.shown("btnInstall"));
    }

    @Test
    public void profileEditSavesTheNicknameAndTheBandGetsTheBodyData() throws Exception {
        phone.step("menu mProfile");
        // Edit must wait for the loaded profile, or the form would start from empty fields.
        phone.waitFor(() -> phone.text("tvEmail").equals(EMAIL));
        phone.step("menu mEdit");
        phone.type("etNickName", "Annie");
        phone.step("menu mDone");
        // The write the test identifies by 0x02 marks that the save finished and reached the band.
        phone.waitFor(() -> phone.band.written(0x02) != null);
        assertEquals("Annie", phone.text("tvNickName"));
        assertEquals("Annie", sdk.GetUserData().GetNickname());
    }

    @Test
    public void aNicknameTooShortIsRefused() throws Exception {
        phone.step("menu mProfile");
        phone.waitFor(() -> phone.text("tvEmail").equals(EMAIL));
        phone.step("menu mEdit");
        // Two characters fall below the 3 to 100 range named in the toast.
        phone.type("etNickName", "Al");
        phone.step("menu mDone");
        assertEquals(app.getString(R.string.nickname_must_be_between_3_and_100_characters), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.shown("etNickName"));
        // Gives any background save half a second, so the check below would catch a refused
        // nickname saved anyway.
        phone.pass(0.5);
        assertFalse("Al".equals(sdk.GetUserData().GetNickname()));
    }

    @Test
    public void profileEditReadsADecimalCommaOfTheDevicesLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so the finally block restores it for the other tests;
        // with a comma separator, "170,5" must read as 170.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            phone.step("menu mProfile");
            phone.waitFor(() -> phone.text("tvEmail").equals(EMAIL));
            phone.step("menu mEdit");
            phone.type("etHeight_cm", "170,5");
            phone.type("etWeight_kg", "62,5");
            phone.step("menu mDone");
            phone.waitFor(() -> phone.band.written(0x02) != null);
            UserData user = sdk.GetUserData();
            assertEquals(170.5, user.GetHeight(), 0.01);
            assertEquals(62.5, user.GetWeight(), 0.01);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aProfileTheServerRefusesIsReportedAndTheSavedOneShown() throws Exception {
        phone.step("menu mProfile");
        phone.waitFor(() -> phone.text("tvEmail").equals(EMAIL));
        phone.step("menu mEdit");
        phone.type("etNickName", "Annie");
        // Revoking the token before Done makes the save request fail on the server.
        phone.server.account.revoke(sdk.GetCurrentUser().GetToken());
        phone.step("menu mDone");
        phone.waitFor(() -> !phone.shown("pgBar"));
        assertEquals(app.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
        phone.waitFor(() -> !"Annie".equals(phone.text("tvNickName")));
        // A refused save must not send body data to the band.
        assertNull(phone.band.written(0x02));
    }

    @Test
    public void anUnverifiedEmailIsSentANewCode() throws Exception {
        phone.step("menu mProfile");
        // account(true) verified only the phone number, so the email still shows its verify icon.
        phone.waitFor(() -> phone.shown("imgEmailVerify"));
        phone.click("imgEmailVerify");
        phone.click("tvResend");
        phone.waitFor(() -> phone.server.account.lastCode(EMAIL) != null);
    }

    @Test
    public void signingOutGoesToTheSignIn() throws Exception {
        phone.step("menu mProfile");
        phone.click("btnLogout");
        phone.on(ActivityLogin.class);
        assertFalse(sdk.IsLoggedin());
        // Signing out leaves the saved user id as an empty string.
        assertEquals("", SharedPrefHelper.getStringData(app, "UUID"));
    }

    @Test
    public void aboutOpensTheLicenceWithItsTitle() throws Exception {
        phone.step("menu mAbout");
        phone.click("tvEULA");
        phone.on(ActivityWebView.class);
        assertEquals(app.getString(R.string.eula), phone.top().getTitle());
        // The licence comes from a bundled asset, not from the network.
        assertEquals("file:///android_asset/razer_nabu_eula.html", ((WebView) phone.view("webView1")).getUrl());
    }
}
