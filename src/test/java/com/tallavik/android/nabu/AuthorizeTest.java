package com.tallavik.android.nabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tallavik.android.nabu.services.NabuAuthenticatorService;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

/** Another app asks, through NabuAuthenticatorService's Messenger, for the user's authorization. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret123";
    private static final String CLIENT = "runner";
    /**
     * setUp maps these uids to package names; the uid set with ShadowBinder is the one the service
     * sees as the caller.
     */
    private static final int RUNNER_APP = 10201, CHAT_APP = 10202;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SynapseSDK sdk = SynapseSDK.GetInstance();
    /**
     * Copy-on-write, because the handler adds answers while the test polls and removes them.
     */
    private final List<Message> answers = new CopyOnWriteArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // The framework recycles the Message once handleMessage returns, so a copy is kept;
            // the original's fields would be cleared.
            Message copy = Message.obtain();
            copy.copyFrom(m);
            answers.add(copy);
        }
    });
    private Phone phone;
    /** The app that asks. */
    private int caller = RUNNER_APP;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        shadowOf(app.getPackageManager()).setNameForUid(RUNNER_APP, "com.example.nabu.runner");
        shadowOf(app.getPackageManager()).setNameForUid(CHAT_APP, "com.example.chat");
        // Each test starts signed in to a freshly registered account.
        sdk.Register(new SignupRequest("runner01", EMAIL, "+15551234567", PASSWORD));
        sdk.Login(EMAIL, PASSWORD, LoginType.Email, true);
    }

    @After
    public void tearDown() {
        sdk.Logout();
        phone.close();
    }

    /** The other app binds the service and sends what=199 with its id, the scope and its session token. */
    private ServiceController<NabuAuthenticatorService> ask() throws RemoteException {
        ServiceController<NabuAuthenticatorService> service = Robolectric.buildService(NabuAuthenticatorService.class).create();
        Message m = Message.obtain(null, NabuAuthenticatorService.CLIENT_CODE);
        Bundle b = new Bundle();
        b.putString("clientId", CLIENT);
        b.putString("scope", "fitness");
        b.putString("sessionToken", "s-42");
        m.setData(b);
        m.replyTo = client;
        // Set just before sending, so the request is attributed to the current caller; tests
        // switch caller to pose as another app.
        ShadowBinder.setCallingUid(caller);
        new Messenger(service.get().onBind(new Intent())).send(m);
        return service;
    }

    /** The service runs the start the app gave it, as Android does; the other app hears the answer. */
    private Message answer(ServiceController<NabuAuthenticatorService> service) throws InterruptedException {
        // The service answers only after it has started itself, so the test waits for that start
        // request and then runs it.
        phone.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NabuAuthenticatorService.class.getName(), start.getComponent().getClassName());
        service.withIntent(start).startCommand(0, 2);
        phone.waitFor(() -> !answers.isEmpty());
        // Removed, so that a later call in the same test reads the next answer and not this one.
        return answers.remove(0);
    }

    private Message userAnswers(String button) throws Exception {
        ServiceController<NabuAuthenticatorService> service = ask();
        phone.waitFor(() -> phone.top() instanceof ActivityAuthorize);
        // "back" presses the system Back key; any other value is the id of a button to click.
        if (button.equals("back"))
            phone.back();
        else
            phone.click(button);
        return answer(service);
    }

    @Test
    public void appTheUserAuthorizesGetsAToken() throws Exception {
        Message m = userAnswers("btnAuthorize");
        // In these tests, 299 carries a granted token and 300 a refusal.
        assertEquals(299, m.what);
        assertEquals("s-42", m.getData().getString("sessionToken"));
        assertEquals("fitness", m.getData().getString("RESP4"));
        assertTrue(phone.server.nabu.isGranted(m.getData().getString("RESP2")));
        assertTrue(Utility.isClientAuthorize(app, CLIENT));
    }

    @Test
    public void appAuthorizedBeforeGetsItsTokenOnceTheUserSignsIn() throws Exception {
        // After one grant and a sign-out, the next request passes through the login screen and is
        // answered with no Authorize screen in between.
        assertEquals(299, userAnswers("btnAuthorize").what);
        sdk.Logout();
        ServiceController<NabuAuthenticatorService> service = ask();
        phone.waitFor(() -> phone.top() instanceof ActivityLogin);
        phone.type("etUserName", EMAIL);
        phone.type("etPassword", PASSWORD);
        phone.click("btnLogin");
        Message m = answer(service);
        assertEquals(299, m.what);
        assertTrue(phone.server.nabu.isGranted(m.getData().getString("RESP2")));
    }

    @Test
    public void anotherAppWithTheIdOfAnAuthorizedAppIsAskedFor() throws Exception {
        assertEquals(299, userAnswers("btnAuthorize").what);
        // Same client id but another uid: the earlier grant to the runner app must not cover it.
        caller = CHAT_APP;
        assertEquals(300, userAnswers("btnCancel").what);
        sdk.Logout();
        ask();
        phone.on(ActivityLogin.class);
        phone.type("etUserName", EMAIL);
        phone.type("etPassword", PASSWORD);
        phone.click("btnLogin");
        phone.on(ActivityAuthorize.class);
        // After signing in, this app is shown the Authorize screen again, and nothing is answered
        // before the user chooses.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void appTheUserRefusesGetsTheRefusal() throws Exception {
        // Cancel and the Back key must both give the same refusal and leave the client
        // unauthorized.
        for (String refuse : new String[] { "btnCancel", "back" }) {
            Message m = userAnswers(refuse);
            assertEquals(300, m.what);
            assertEquals("USER REJECTED", m.getData().getString("RESP5"));
        }
        assertFalse(Utility.isClientAuthorize(app, CLIENT));
    }
}
