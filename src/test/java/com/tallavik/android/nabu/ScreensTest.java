/*
 * Robolectric tests that drive the app's screens the way a user would: first launch, sign-in,
 * sign-up, phone verification, band setup and personalization. They check both what the screens
 * show and what the SDK and phone.server recorded. Each test gets a fresh Phone in setUp, and
 * tearDown logs the shared SynapseSDK out and closes the Phone. The helpers signIn,
 * signInToBandSetup, signUpWith and personalizeToBodyData bring the app to a given screen, and the
 * tests then act by view id. The @Config line installs StandInBand.BandGatt as a Robolectric
 * shadow for the band's GATT traffic.
 */
package com.tallavik.android.nabu;

import static com.tallavik.android.nabu.Phone.EMAIL;
import static com.tallavik.android.nabu.Phone.PASSWORD;
import static com.tallavik.android.nabu.Phone.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import com.tallavik.android.nabu.listeners.BandRequestCallback;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.processors.BandAssociateProcessor;
import com.tallavik.android.nabu.processors.BandDisociateProcessor;
import com.tallavik.android.nabu.services.NLService;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.standin.StandInBand;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserData;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The jobs from the first run to a paired band, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBand.BandGatt.class)
public class ScreensTest {

    private Phone phone;
    /**
     * GetInstance returns one process-wide SDK object, so its login state would outlive a test
     * unless tearDown logs it out.
     */
    private final SynapseSDK sdk = SynapseSDK.GetInstance();

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        // Logging out first keeps one test's session from reaching the next, where a launch with a
        // remembered login goes straight to ActivityMain.
        sdk.Logout();
        phone.close();
    }

    /**
     * Expects ActivityLogin on top and asserts nothing itself, so each caller checks which screen
     * follows.
     */
    private void signIn(String login, String password) throws Exception {
        phone.type("etUserName", login);
        phone.type("etPassword", password);
        phone.click("btnLogin");
    }

    /** A later start of a user with a verified phone and no band: sign-in, account created, band setup. */
    private void signInToBandSetup(String login) throws Exception {
        // The true argument gives an account with a verified phone, so sign-in goes on to
        // ActivityAccountCreated; the test with false lands on ActivityPhoneNumberEntry instead.
        phone.account(true);
        phone.laterStart();
        phone.launch();
        phone.on(ActivityLogin.class);
        signIn(login, PASSWORD);
        phone.on(ActivityAccountCreated.class);
        phone.click("btnSetup");
        phone.on(ActivitySetup.class);
    }

    @Test
    public void firstRunAsksForNotificationAccessThenWelcomesAndLeadsToSignIn() throws Exception {
        // Without laterStart the launch counts as a first run and shows a dialog. Accepting it
        // should add NLService to enabled_notification_listeners and clear the first-run flag, and
        // both are asserted after reaching the sign-in screen.
        phone.launch();
        phone.dialog("positive");
        phone.on(ActivityWelcome.class);
        phone.click("btnLogin");
        phone.on(ActivityLogin.class);
        assertTrue(Settings.Secure.getString(phone.top().getContentResolver(), "enabled_notification_listeners").contains(NLService.class.getName()));
        assertFalse(Utility.isFirstRun(phone.top()));
    }

    @Test
    public void createAccountVerifiesThePhoneWithTheCodeSent() throws Exception {
        phone.laterStart();
        phone.launch();
        phone.on(ActivityLogin.class);
        phone.click("tvCreateAccount");
        phone.on(ActivitySignUp.class);
        phone.type("etUserName", EMAIL);
        // Once the e-mail is typed, the Razer ID field is already filled from it; the test checks
        // that value and then overwrites it.
        assertEquals("ann", phone.text("etRazerId"));
        phone.type("etRazerId", "runner01");
        // Ten digits are typed with no prefix, but the verification screen shows PHONE, the stored
        // form; compare "5559876543" becoming "+15559876543" in a later test.
        phone.type("etPhoneNumber", "5551234567");
        phone.type("etPassword", PASSWORD);
        phone.type("etConfirmPassword", PASSWORD);
        phone.click("btnCreate");
        phone.on(ActivityPhoneVarification.class);
        assertEquals(PHONE, phone.text("tvPhone"));
        // The code is read back from phone.server for this number, so the PIN entered is the one
        // actually sent.
        phone.type("etVerifyPin", phone.server.account.lastCode(PHONE));
        phone.click("btnVerifyAccount");
        phone.on(ActivityLogin.class);
        // Logs in by phone straight through the SDK to read what the server stored: the first
        // phone login is marked verified and the chosen Razer ID is kept.
        sdk.Login(PHONE, PASSWORD, LoginType.Phone, false);
        assertTrue(sdk.GetUserData().GetPhoneLogin(0).Verified);
        assertEquals("runner01", sdk.GetUserData().GetRazerId());
    }

    @Test
    public void signInWithPhoneGoesThroughAccountCreatedToBandSetup() throws Exception {
        signInToBandSetup(PHONE);
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertTrue(sdk.IsLoggedin());
    }

    @Test
    public void forgotPasswordShowsTheResetPageInADialog() throws Exception {
        phone.laterStart();
        phone.launch();
        phone.on(ActivityLogin.class);
        phone.click("tvForgotPassword");
        // The reset page opens in a dialog that does not appear at once, so the test waits for it
        // before reading webView1's URL.
        phone.waitFor(() -> phone.dialog() != null);
        assertEquals(sdk.GetPasswordResetUrl(), ((WebView) phone.view("webView1")).getUrl());
        // Back closes only the dialog, which leaves ActivityLogin on top.
        phone.back();
        assertNull(phone.dialog());
        assertTrue(phone.top() instanceof ActivityLogin);
    }

    /** From the sign-in screen: sign-up, the sign-in page of that button, the e-mail it gives filled in. */
    private void signUpWith(String button, String email, String linkIcon) throws Exception {
        phone.click("tvCreateAccount");
        phone.on(ActivitySignUp.class);
        phone.click(button);
        phone.web(((WebView) phone.view("webView1")).getUrl() + "&email=" + email);
        // The dialog closing marks that the page handed the e-mail back to the sign-up form.
        phone.waitFor(() -> phone.dialog() == null);
        assertEquals(email, phone.text("etUserName"));
        assertTrue(phone.shown(linkIcon));
    }

    @Test
    public void signUpWithFacebookOrGoogleTakesTheirEmail() throws Exception {
        phone.laterStart();
        phone.launch();
        phone.on(ActivityLogin.class);
        signUpWith("imgBtnFacebook", "ann.fb@example.com", "imgFacebook");

        // Going back from sign-up returns to sign-in, so the second provider starts from a fresh
        // sign-up screen.
        phone.back();
        phone.on(ActivityLogin.class);
        signUpWith("imgBtnGoogle", "ann.g@example.com", "imgGoogle");
        phone.type("etRazerId", "runner01");
        phone.type("etPhoneNumber", "5551234567");
        phone.type("etPassword", PASSWORD);
        phone.type("etConfirmPassword", PASSWORD);
        phone.click("btnCreate");
        phone.on(ActivityPhoneVarification.class);
    }

    @Test
    public void signInWithAnUnverifiedPhoneAsksForTheNumberThenSetsUpABand() throws Exception {
        // With an unverified phone, sign-in asks for a number before band setup.
        phone.account(false);
        phone.laterStart();
        phone.launch();
        phone.on(ActivityLogin.class);
        signIn(EMAIL, PASSWORD);
        phone.on(ActivityPhoneNumberEntry.class);
        phone.type("etPhoneNumber", "5559876543");
        phone.click("btnContinue");
        phone.on(ActivitySetup.class);
        // Index 1 is checked because the entered number is stored as a second phone login after
        // the existing one at index 0, with "5559876543" saved as "+15559876543".
        assertEquals("+15559876543", sdk.GetUserData().GetPhoneLogin(1).Login);
    }

    @Test
    public void laterStartSignsInAutomaticallyAndShowsThePairedBand() throws Exception {
        phone.account(true);
        // Before launch, a session is opened with the last argument true, and a device with the
        // band's MAC and id is stored. The later start then has both a login and a paired band,
        // and opens ActivityMain showing that device's name.
        sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
        Device band = new Device();
        band.macAddress = Phone.MAC;
        band.deviceId = Phone.BAND_ID;
        band.name = "Ann's Nabu";
        Utility.upsertDevice(RuntimeEnvironment.getApplication(), band);
        phone.laterStart();
        phone.launch();
        phone.on(ActivityMain.class);
        assertTrue(sdk.IsLoggedin());
        assertEquals("Ann's Nabu", phone.text("tvName"));
    }

    @Test
    public void setUpPairsTheBandAndPersonalizesIt() throws Exception {
        signInToBandSetup(EMAIL);
        // Pairing runs in the background, so the test waits for btnPersonalize before checking
        // that the connected devices include the band's MAC.
        phone.click("tvNoLight");
        phone.click("btnNext");
        phone.waitFor(() -> phone.shown("btnPersonalize"));
        assertTrue(AppSingleton.getInstance().getConnectedDevice().contains(Phone.MAC));
        phone.click("btnPersonalize");
        phone.on(ActivityPersonalize.class);
        phone.type("etBandName", "Ann's Nabu");
        phone.click("btnNext");
        phone.waitFor(() -> phone.shown("tbGender"));
        // Toggling tbGender is what yields Gender.male in the saved user data below.
        phone.click("tbGender");
        // Position 1 of the height-unit spinner is picked before typing into the _cm and _kg
        // fields.
        phone.item("spnHeightUnit", 1);
        phone.type("edtHeight_cm", "170");
        phone.type("edtWeight_kg", "62");
        phone.click("btnNext");
        phone.on(ActivityMain.class);
        assertEquals("Ann's Nabu", phone.text("tvName"));
        assertEquals("Ann's Nabu", phone.band.name());
        phone.waitFor(() -> phone.band.written(0x02) != null); // the body data, once on the main screen
        UserData user = sdk.GetUserData();
        assertEquals(Gender.male, user.GetGender());
        assertEquals(170, user.GetHeight(), 0.01);
        // Back from ActivityMain leaves no activity on top, so the setup and personalization
        // screens are not kept behind it.
        phone.back();
        assertNull(phone.top());
    }

    @Test
    public void pairingAgainAfterTheBandWasFreedPairsIt() throws Exception {
        // the band is still Bob's when Ann first pairs it; Bob frees it, and Ann tries again
        Context app = RuntimeEnvironment.getApplication();
        // Does nothing in either callback; the test follows the server's owner record instead of
        // waiting on the callback.
        BandRequestCallback done = new BandRequestCallback() {
            @Override public void onRequestSuccess(Boolean value) { }
            @Override public void onRequestFailed(String errorMessage) { }
        };
        sdk.Register(new SignupRequest("bob01", "bob@example.com", "+15550001111", PASSWORD));
        sdk.Login("bob@example.com", PASSWORD, LoginType.Email, false);
        // Bob claims the band first. The request completes later, so the test waits until the
        // server shows an owner.
        new BandAssociateProcessor(app).request(app, Phone.BAND_ID, done);
        phone.waitFor(() -> phone.server.nabu.owner(Phone.BAND_ID) != null);
        signInToBandSetup(EMAIL);
        // Ann's pairing attempt fails while Bob owns the band, and the screen offers btnTryAgain.
        phone.click("btnNext");
        phone.waitFor(() -> phone.shown("btnTryAgain"));
        sdk.Login("bob@example.com", PASSWORD, LoginType.Email, false);
        new BandDisociateProcessor(app).request(app, Phone.BAND_ID, done);
        phone.waitFor(() -> phone.server.nabu.owner(Phone.BAND_ID) == null);
        // After Bob frees the band, Ann's session is restored (remembered) so that the retry runs
        // as her.
        sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
        phone.click("btnTryAgain");
        phone.on(ActivityMain.class); // the band holds Ann's key from the first time
        // The server's owner is now Ann's user id, not Bob's.
        assertEquals(sdk.GetCurrentUser().GetId(), phone.server.nabu.owner(Phone.BAND_ID));
    }

    @Test
    public void aPhoneWithoutBluetoothLeFindsNoBand() throws Exception {
        signInToBandSetup(EMAIL);
        // The feature is switched off only after ActivitySetup is reached, because the check
        // happens when btnNext starts the search. It yields both the toast and the not-found
        // status text.
        shadowOf(phone.top().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        phone.click("btnNext");
        assertEquals(phone.top().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(phone.top().getString(R.string.we_could_not_find_any_nabu_in_the_area_try_searching_again_), phone.text("tvStatus1"));
    }

    /** Signed in (as ActivityLogin leaves it) with the band just paired: the body data page of the personalization. */
    private void personalizeToBodyData() throws Exception {
        phone.account(true);
        sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
        // Sets the user data in AppSingleton by hand, as a sign-in through ActivityLogin would,
        // because this helper opens ActivityPersonalize directly instead of passing through
        // sign-in.
        AppSingleton.getInstance().sdkUserData = sdk.GetUserData();
        Phone.paired(phone.band);
        phone.startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityPersonalize.class));
        phone.type("etBandName", "Ann's Nabu");
        phone.click("btnNext");
        phone.waitFor(() -> phone.shown("tbGender"));
        phone.item("spnHeightUnit", 1);
    }

    @Test
    public void bodyDataWithTheDecimalCommaOfTheDevicesLocaleIsSaved() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting uses a decimal comma, so "170,5" must be read as 170.5. The finally
        // block restores the previous default so other tests keep theirs.
        Locale.setDefault(Locale.GERMANY);
        try {
            personalizeToBodyData();
            phone.type("edtHeight_cm", "170,5");
            phone.type("edtWeight_kg", "62,5");
            phone.click("btnNext");
            phone.on(ActivityMain.class);
            UserData user = sdk.GetUserData();
            assertEquals(170.5, user.GetHeight(), 0.01);
            assertEquals(62.5, user.GetWeight(), 0.01);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void bodyDataTheServerRefusesKeepsThePage() throws Exception {
        personalizeToBodyData();
        // Revoking the session token makes the server refuse the next save.
        phone.server.account.revoke(sdk.GetCurrentUser().GetToken());
        phone.click("btnNext");
        // The progress bar hiding marks the end of the request; the page must still be
        // ActivityPersonalize, with a request_failed toast.
        phone.waitFor(() -> !phone.shown("pgBar"));
        assertEquals(phone.top().getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof ActivityPersonalize);
    }

    @Test
    public void signInAndSignUpRefuseAnEmptyShortOrMismatchedPassword() throws Exception {
        phone.laterStart();
        phone.launch();
        phone.on(ActivityLogin.class);
        // An empty password gives error_password; "short", at five characters, gives the length
        // error instead.
        signIn(EMAIL, "");
        assertEquals(phone.top().getString(R.string.error_password), phone.text("tvError"));
        signIn(EMAIL, "short");
        assertEquals(phone.top().getString(R.string.error_password_length), phone.text("tvError"));
        // Letting time pass shows that neither error leads to a navigation away from
        // ActivityLogin.
        phone.pass(0.5);
        assertTrue(phone.top() instanceof ActivityLogin);

        phone.click("tvCreateAccount");
        phone.on(ActivitySignUp.class);
        phone.type("etUserName", EMAIL);
        phone.type("etRazerId", "runner01");
        phone.type("etPhoneNumber", "5551234567");
        phone.type("etPassword", PASSWORD);
        // The confirmation differs from the password, so the form shows the mismatch error.
        phone.type("etConfirmPassword", "secret124");
        phone.click("btnCreate");
        phone.waitFor(() -> phone.shown("tvError"));
        assertEquals(phone.top().getString(R.string.error_password_nomatch), phone.text("tvError"));
        phone.type("etPassword", "short");
        phone.type("etConfirmPassword", "short");
        phone.click("btnCreate");
        // tvError is already shown from the mismatch, so waiting for it to be shown would pass at
        // once; the test waits for its text to change to the length error instead.
        phone.waitFor(() -> phone.top().getString(R.string.error_password_length).equals(phone.text("tvError")));
        phone.pass(0.5);
        assertTrue(phone.top() instanceof ActivitySignUp);
    }

    @Test
    public void aTakenRazerIdAndAWrongCodeGoNoFurther() throws Exception {
        phone.account(true);
        phone.laterStart();
        phone.launch();
        phone.on(ActivityLogin.class);
        phone.click("tvCreateAccount");
        phone.on(ActivitySignUp.class);
        phone.type("etUserName", "bob@example.com");
        phone.type("etRazerId", "runner01");
        // "runner01" is already held by the account that account(true) set up, so the availability
        // check turns the field red.
        phone.click("tvCheckAvailablity");
        EditText razerId = (EditText) phone.view("etRazerId");
        phone.waitFor(() -> razerId.getCurrentTextColor() == Color.RED);
        phone.type("etPhoneNumber", "5550001111");
        phone.type("etPassword", PASSWORD);
        phone.type("etConfirmPassword", PASSWORD);
        phone.click("btnCreate");
        // Create still submits despite the red field, and the server's refusal appears as a toast
        // while the sign-up screen stays.
        phone.waitFor(() -> "This Razer ID is already taken".equals(ShadowToast.getTextOfLatestToast()));
        phone.pass(0.5);
        assertTrue(phone.top() instanceof ActivitySignUp);

        phone.type("etRazerId", "bobby01");
        phone.click("btnCreate");
        phone.on(ActivityPhoneVarification.class);
        // Enters a code that cannot match the last one sent: if that was "000000" it types
        // "000001", otherwise "000000".
        phone.type("etVerifyPin", "000000".equals(phone.server.account.lastCode()) ? "000001" : "000000");
        phone.click("btnVerifyAccount");
        phone.waitFor(() -> "The verification code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        phone.pass(0.5);
        assertTrue(phone.top() instanceof ActivityPhoneVarification);
        // A code was still recorded for the number, although verification failed.
        assertNotNull(phone.server.account.lastCode("+15550001111"));
    }
}
