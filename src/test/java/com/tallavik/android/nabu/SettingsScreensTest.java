/*
 * Drives the app's settings screens inside Robolectric, with the band's GATT link replaced by the
 * StandInBand.BandGatt shadow, and checks each choice in two places: where the app stores it, and
 * in the bytes the band received. Every test starts from setUp's state, which is a registered,
 * signed-in account whose id is saved under "UUID" and a band that Phone reports as paired and
 * linked. Band writes arrive asynchronously, so checks on them poll through phone.waitFor, while
 * stored settings are read back at once with Utility.loadSettings.
 */
package com.tallavik.android.nabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.utilities.NabuBluetoothHelper;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.standin.StandInBand;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings jobs of the screens started as activities, signed in with the paired band linked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBand.BandGatt.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SynapseSDK sdk = SynapseSDK.GetInstance();
    /**
     * A new Phone is made for each test and closed in tearDown. Its band records what the app
     * writes to it, and its server holds what reaches the Nabu API, such as the social settings
     * checked below.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // signed in: ActivityLogin keeps the user's id, the band's key
        sdk.Register(new SignupRequest("runner01", "ann@example.com", "+15551234567", "secret123"));
        sdk.Login("ann@example.com", "secret123", LoginType.Email, true);
        // Runs after Login because the id is taken from the user that Login has just signed in.
        SharedPrefHelper.saveData(app, "UUID", sdk.GetCurrentUser().GetId());
        Phone.linked(Phone.paired(phone.band));
    }

    @After
    public void tearDown() {
        // Signs out before closing the phone so the SDK instance holds no user going into the next
        // test.
        sdk.Logout();
        phone.close();
    }

    /** The app starts the screen as its starter does. */
    private void open(Class<?> screen) {
        phone.startActivity(new Intent(app, screen));
    }

    /** A bit of the band's settings: of the first byte, 1 the right wrist; of the second, 7 sleep, 6 the 24-hour clock, 3 pulse. */
    private boolean bandBit(int index, int bit) {
        // Skips the first two bytes of the array recorded for 0x03, then masks one bit. For
        // example, bandBit(1, 6) reads element 3 and tests it against 1 << 6 = 64.
        return (phone.band.written(0x03)[2 + index] & (1 << bit)) != 0;
    }

    private int rows(String list) {
        // getCount is the adapter's item count, so it includes rows not currently drawn on screen.
        return ((ListView) phone.view(list)).getCount();
    }

    @Test
    public void bandSettingsSetTheClockFormat() throws Exception {
        open(ActivityGeneralSettings.class);
        phone.click("llClockFormat");
        // Picks the dialog's first entry, which must turn out to be the 12-hour format checked
        // below.
        phone.item("select_dialog_listview", 0);
        // The band has the change once bit 6 of the second settings byte reads as cleared.
        phone.waitFor(() -> !bandBit(1, 6));
        assertEquals("12-hour", phone.text("tvClockFormatValue"));
        assertEquals(BandSettings._12_Hr, Utility.loadSettings(app).ClockFormat);
    }

    @Test
    public void wristPlacementIsWrittenToTheBand() throws Exception {
        open(ActivityWristPlacement.class);
        phone.click("rbLeftHand");
        // Choosing the left hand must clear bit 1 of the first byte before the stored placement is
        // checked.
        phone.waitFor(() -> !bandBit(0, 1));
        assertEquals(BandSettings.Left_Hand, Utility.loadSettings(app).WristPlacement);
    }

    @Test
    public void draggingAScreenReordersTheBandsScreens() throws Exception {
        open(ActivityCustomizeNabu.class);
        // Moves the first row of lvApp to position 2. The expected array is the complete 0x0A
        // write after that move.
        phone.drag("lvApp", 0, 2);
        // clock, steps, calories, distance, active minutes (distance was first)
        phone.waitFor(() -> Arrays.equals(new byte[] {10, 8, 1, 2, 5, 4, 6, 0}, phone.band.written(0x0A)));
    }

    @Test
    public void doNotDisturbWindowReachesTheBand() throws Exception {
        open(ActivityDND.class);
        phone.type("tpDNDStart", "22:30");
        phone.type("tpDNDEnd", "06:45");
        BandSettings s = Utility.loadSettings(app);
        assertEquals("22:30", s.DNDStart);
        assertEquals("06:45", s.DNDEnd);
        // The expected bytes come from the app's own encoder fed the saved settings. The check
        // therefore ties the band write to the stored times rather than to a fixed encoding.
        byte[] window = NabuBluetoothHelper.getNabuBluetoothHelper().getWriteDataSleepTimeStartStop(s);
        phone.waitFor(() -> Arrays.equals(window, phone.band.written(0x05)));
        // Toggling swDND once the window has been sent must clear bit 7 of the second byte.
        phone.click("swDND");
        phone.waitFor(() -> !bandBit(1, 7));
    }

    @Test
    public void filterNotificationsKeepsTheUncheckedAppsFromTheBand() throws Exception {
        open(ActivityFilterNotification.class);
        phone.waitFor(() -> !phone.shown("pgBar"));
        assertEquals(3, rows("lvAppList"));
        // Three apps are listed once pgBar hides. The mSystemApp menu step then leaves two.
        phone.step("menu mSystemApp");
        phone.waitFor(() -> rows("lvAppList") == 2);
        phone.click("search_button");
        phone.type("search_src_text", "cha");
        phone.waitFor(() -> rows("lvAppList") == 1);
        // Tapping the single "cha" match unchecks it, which puts com.example.chat on the ignore
        // list.
        phone.item("lvAppList", 0);
        assertTrue(Utility.isPackageNameNeedToIgnore(app, "com.example.chat"));
        // With only checked apps shown under the "cha" search, the unchecked chat app leaves no
        // rows.
        phone.step("menu mSelectedAppsOnly");
        phone.waitFor(() -> rows("lvAppList") == 0);
        phone.step("menu mSelectAllApp");
        // Select all empties the ignore list, including the entry the tap added.
        assertTrue(Utility.getIgnoreAppList(app).toSet().isEmpty());
        phone.step("menu mDeselectAllApp"); // "cha" searched: Nabu, hidden, too
        assertEquals(Set.of("com.example.chat", app.getPackageName()), Utility.getIgnoreAppList(app).toSet());
        phone.step("menu mSelectAllApp");
        // Clearing the search brings back the two rows. Deselecting all then gives the same
        // two-package set as it did under the search.
        phone.type("search_src_text", "");
        phone.waitFor(() -> rows("lvAppList") == 2);
        phone.step("menu mDeselectAllApp");
        assertEquals(Set.of("com.example.chat", app.getPackageName()), Utility.getIgnoreAppList(app).toSet());
    }

    @Test
    public void socialSettingsReachTheBandAndHandshakeSharingTheServer() throws Exception {
        open(ActivitySocialSettings.class);
        phone.click("swPulse");
        // The pulse switch must clear bit 3 of the second byte.
        phone.waitFor(() -> !bandBit(1, 3));
        phone.click("rlHandshake");
        // The switch below is tapped only once the handshake screen is on top and its pgBar has
        // hidden.
        phone.waitFor(() -> phone.top() instanceof ActivityHandshakeDetails && !phone.shown("pgBar"));
        phone.click("swFacebook");
        phone.back();
        // After going back, the server must hold facebook = 1 for this user, and the social
        // settings screen must be on top again.
        phone.waitFor(() -> Integer.valueOf(1).equals(phone.server.nabu.socialSettings(sdk.GetCurrentUser().GetId()).get("facebook")));
        assertTrue(phone.top() instanceof ActivitySocialSettings);
    }

    @Test
    public void permissionsAreThoseOfTheAppNamed() throws Exception {
        // The "pname" extra picks the package whose permissions are listed. The app's own package
        // includes READ_CALENDAR, while com.example.chat lists none and leaves the text empty.
        phone.startActivity(new Intent(app, ActivityPermission.class).putExtra("pname", app.getPackageName()));
        assertTrue(phone.text("tvPermission").contains("android.permission.READ_CALENDAR"));
        phone.startActivity(new Intent(app, ActivityPermission.class).putExtra("pname", "com.example.chat"));
        assertEquals("", phone.text("tvPermission"));
    }

    @Test
    public void appNotificationsMoveBetweenOnAndOff() throws Exception {
        open(ActivityAppNotifications.class);
        // Moving the first disabled notification into the enabled list leaves four children there
        // and shows "SMS" in tvToggleText.
        phone.item("llDisabledNotifications", 0);
        assertEquals(4, ((ViewGroup) phone.view("llEnabledNotifications")).getChildCount());
        assertEquals("SMS", phone.text("tvToggleText"));
    }
}
