package com.tallavik.android.nabu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.services.BLEService;
import com.tallavik.android.nabu.services.NLService;
import com.tallavik.android.nabu.utilities.AbsBleFactory;
import com.tallavik.android.nabu.utilities.BLEHelperUtility;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.standin.StandInBand;
import com.tallavik.standin.StandInServer;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The phone the app runs on, for the start (Start) and the screen tests. The host's part: the stand-in server
 * behind nabu.server, Bluetooth LE with the stand-in band in range (it keeps advertising), and the phone's
 * notification-access settings, where the user allows the app's listener. Then the activities as Android
 * runs them, the user's steps on the screen (an open popup window, else an open dialog, else the top activity),
 * and the screen as text.
 */
public class Phone {
    /**
     * The band's address, id and serial, and Ann's account details, which every test shares.
     */
    public static final String MAC = "C0:FF:EE:00:00:01";
    public static final String BAND_ID = "NB00000001";
    public static final String SERIAL = "NABU15000000001";
    public static final String EMAIL = "ann@example.com";
    public static final String PHONE = "+15551234567";
    public static final String PASSWORD = "secret123";

    public final StandInServer server;
    public final StandInBand band;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's activities, the top one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final StringBuilder log = new StringBuilder();
    /**
     * Real time of the last tick; tick lets the main looper run by the real time that has passed
     * since then.
     */
    private long clock = System.nanoTime();
    /**
     * Toasts shown before this phone existed are not reported by screen().
     */
    private int toasts = ShadowToast.shownToastCount();

    public Phone() throws IOException {
        // Runs first, so the app's singletons hold nothing an earlier test put in them.
        freshProcess();
        // Android's spinner selection: Robolectric's legacy one calls back on every setSelection, changed or not
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = StandInServer.start();
        StandInBand.hostBluetooth();
        band = StandInBand.inRange(MAC, BAND_ID, SERIAL);
        // the apps on the phone besides Nabu, one of them the system's
        for (String[] a : new String[][] {{"com.example.chat", "Chat"}, {"com.android.phone", "Phone"}}) {
            PackageInfo p = new PackageInfo();
            p.packageName = a[0];
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = a[0];
            p.applicationInfo.nonLocalizedLabel = a[1];
            // Only the com.android. package is flagged as a system app, so the phone has one app
            // of each kind.
            p.applicationInfo.flags = a[0].startsWith("com.android.") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(app.getPackageManager()).installPackage(p);
        }
    }

    /** The app's process starts afresh: its singletons hold nothing yet. */
    public static void freshProcess() {
        AppSingleton.getInstance().setPairedDeviceList(new ArrayList<Device>());
        AppSingleton.getInstance().currentDeviceID = "";
        AppSingleton.getInstance().sdkUserData = null;
        AppSingleton.getInstance().getConnectedDevice().clear();
        AbsBleFactory.getAbsBleFactory().deviceList.clear();
        AbsBleFactory.getAbsBleFactory().isActivityRunning = false;
    }

    /** Ann's account, made as ActivitySignUp makes it; its phone verified with the code it was sent, or not. */
    public void account(boolean verified) throws Exception {
        SignupRequest req = new SignupRequest("runner01", EMAIL, PHONE, PASSWORD);
        req.SetTransferPhone(true);
        SynapseSDK.GetInstance().Register(req);
        if (verified)
            SynapseSDK.GetInstance().SendVerification(PHONE, LoginType.Phone, server.account.lastCode(PHONE));
    }

    /** A later start: past the first run, notification access allowed, the SDK's process gone. */
    public void laterStart() {
        // Called for its effect: after this the app counts as past its first run.
        Utility.isFirstRun(app);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        // Ends the SDK session as a process end would; the saved user id stays.
        SynapseSDK.GetInstance().Logout();
    }

    /** The user taps the app's icon. */
    public Phone launch() {
        return startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivitySplash.class));
    }

    /** The app starts an activity with this intent, as its starter does. */
    public Phone startActivity(Intent intent) {
        open(intent);
        // Lets the new activity's start-up work run and opens anything it starts in turn.
        tick();
        return this;
    }

    /** The band this user paired before: it holds the user's key, the app its device information, and it is the current band. */
    public static StandInBand paired(StandInBand band) {
        Application app = RuntimeEnvironment.getApplication();
        // The band holds the key the app derives for this user, as if they had been paired.
        band.userKey = BLEHelperUtility.getInstance().getUserKey(app);
        Device d = new Device();
        d.macAddress = band.mac;
        d.deviceId = band.deviceId;
        d.serialNumber = band.serial;
        d.sku = band.sku;
        d.modelNumber = band.model;
        // The versions are taken from the band's own bytes, so app and band agree from the start.
        d.version = Utility.getVersion(band.firmware);
        d.hwVersion = Utility.getVersion(band.hardware);
        d.scanRecord = band.scanRecord();
        Utility.upsertDevice(app, d);
        Utility.setCurrentDeviceID(app, band.deviceId);
        return band;
    }

    /** BLEService links the paired band in the background, as after each start, and sends it time and settings. */
    public static void linked(StandInBand band) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Flags 0 and start id 1, as for the first start of the service.
        Robolectric.buildService(BLEService.class, new Intent(app, BLEService.class)).create().startCommand(0, 1);
        // Linked means connected, with something already written under 0x05.
        idle(() -> AppSingleton.getInstance().getConnectedDevice().contains(band.mac) && band.written(0x05) != null);
    }

    /** Runs the main thread until the condition holds (at most 20 s). */
    public static void idle(BooleanSupplier done) throws InterruptedException {
        // Wall-clock limit; each round runs 50 ms of looper time and then sleeps 10 ms so that
        // other threads can work.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    public void close() {
        dropProcess();
        server.stop();
    }

    /** Android drops the app's process: its activities and what it held only in memory go, what it saved stays. */
    private void dropProcess() {
        // Closed from the top down, as Android tears down a task.
        for (int i = stack.size() - 1; i >= 0; i--)
            stack.remove(i).close();
        freshProcess();
        SynapseSDK.GetInstance().Logout();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** One step of the user: type, click, item, dialog, menu, back, wait, web or start (see README). */
    public void step(String line) throws Exception {
        // At most 3 parts, so the text of a type step keeps its spaces; for drag, the third part
        // is split again into the two rows.
        String[] w = line.trim().split("\\s+", 3);
        switch (w[0]) {
        // A type step with no text empties the field.
        case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
        case "click": click(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
        case "item": item(w[1], Integer.parseInt(w[2])); break;
        case "drag": String[] rows = w[2].split("\\s+"); drag(w[1], Integer.parseInt(rows[0]), Integer.parseInt(rows[1])); break;
        case "dialog": dialog(w[1]); break;
        case "menu": menu(w[1]); break;
        case "back": back(); break;
        case "wait": pass(Double.parseDouble(w[1])); break;
        case "web": web(w[1]); break;
        case "start": dropProcess(); launch(); break;
        default: throw new IllegalArgumentException("no such step: " + w[0]);
        }
    }

    /** Types into a text field; a date picker takes yyyy-mm-dd, a time picker hh:mm; {code} is the code the account server sent last. */
    public void type(String id, String text) {
        View v = view(id);
        text = text.replace("{code}", String.valueOf(server.account.lastCode()));
        if (v instanceof DatePicker) {
            String[] d = text.split("-");
            ((DatePicker) v).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        } else if (v instanceof TimePicker) {
            String[] t = text.split(":");
            ((TimePicker) v).setHour(Integer.parseInt(t[0]));
            ((TimePicker) v).setMinute(Integer.parseInt(t[1]));
        } else {
            ((TextView) v).setText(text);
        }
        tick();
    }

    public void click(String id) {
        click(id, 0);
    }

    /** Clicks the n-th shown view of that id (from 0). */
    public void click(String id, int n) {
        List<View> shown = new ArrayList<>();
        find(root(), id(id), null, shown);
        // n counts from 0, so n equal to the number of matches is already past the end.
        if (shown.size() <= n)
            throw new IllegalStateException("no " + id + (n == 0 ? "" : " " + n) + " on the screen");
        View v = shown.get(n);
        if (!v.isEnabled())
            throw new IllegalStateException(id + " is not enabled");
        if (v.getParent() instanceof TabHost) {
            // a tab header: Robolectric's TabHost holds them itself, after its one layout child, with no click listener
            TabHost tabs = (TabHost) v.getParent();
            // For example, the header at child 2 is tab 1.
            tabs.setCurrentTab(tabs.indexOfChild(v) - 1);
        } else {
            v.performClick();
        }
        tick();
    }

    /** Picks an entry of a list or a spinner; of rows laid out one under another, switches the row's switch. */
    public void item(String id, int position) {
        if (!(view(id) instanceof AdapterView)) {
            // A plain group of rows: the position picks the child, and the first shown Checkable
            // in it is clicked.
            find(((ViewGroup) view(id)).getChildAt(position), 0, Checkable.class).performClick();
            tick();
            return;
        }
        AdapterView<?> list = (AdapterView<?>) view(id);
        if (list instanceof AbsSpinner) {
            // With the real spinner selection set in the constructor, selecting the current entry
            // again calls no listener.
            list.setSelection(position);
        } else {
            // Children are only the rows on screen, so the position is made relative to the first
            // visible one.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        tick();
    }

    /** Drags a row of a list onto another row. */
    public void drag(String id, int from, int to) {
        AbsListView list = (AbsListView) view(id);
        View a = list.getChildAt(from - list.getFirstVisiblePosition()), b = list.getChildAt(to - list.getFirstVisiblePosition());
        float x = a.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The three events share the down time t; the move comes at +300 ms and the up at +400 ms,
        // at the middle of each row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, (a.getTop() + a.getBottom()) / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, (b.getTop() + b.getBottom()) / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, (b.getTop() + b.getBottom()) / 2f, 0));
        tick();
    }

    public void dialog(String button) {
        Dialog d = dialog();
        // Any name other than positive or negative means the neutral button.
        int which = button.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : button.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        if (!(d instanceof AlertDialog) || ((AlertDialog) d).getButton(which) == null || !((AlertDialog) d).getButton(which).isShown())
            throw new IllegalStateException("no " + button + " button on the screen");
        ((AlertDialog) d).getButton(which).performClick();
        tick();
    }

    /** Picks an item of the top activity's menu, made and prepared as Android makes it when the user opens it, if it shows the item. */
    public void menu(String id) {
        // The PopupMenu only supplies an empty Menu; the activity fills it and then prepares it,
        // so items hidden or disabled while preparing are refused.
        Menu menu = new PopupMenu(top(), root()).getMenu();
        top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id(id));
        if (item == null || !item.isVisible() || !item.isEnabled())
            throw new IllegalStateException("no " + id + " in the menu");
        top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        tick();
    }

    public void back() {
        // A dialog takes back first, as on a device.
        Dialog d = dialog();
        if (d != null)
            d.onBackPressed();
        else if (top() != null)
            top().onBackPressed();
        tick();
    }

    /** The visible WebView goes to the URL over the network, following the page's redirects; its client hears each. */
    public void web(String url) throws IOException {
        WebView view = (WebView) find(WebView.class);
        if (view == null)
            throw new IllegalStateException("no web page on the screen");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // At most 5 hops, so a page that redirects in a loop still ends.
        for (int hops = 0; url != null && hops < 5; hops++) {
            view.loadUrl(url);
            client.onPageStarted(view, url, null);
            // RouteUrl sends the request where the SDK would send it; redirects are not followed
            // here, so the client can be asked about each one.
            HttpURLConnection c = (HttpURLConnection) new URL(Utilities.RouteUrl(url)).openConnection();
            c.setInstanceFollowRedirects(false);
            // Any 3xx status counts as a redirect, and its Location header is the next URL.
            String next = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
            c.disconnect();
            client.onPageFinished(view, url);
            // The loop stops when the client takes the URL itself or there is no redirect.
            url = next != null && !client.shouldOverrideUrlLoading(view, next) ? next : null;
        }
        tick();
    }

    /** Lets the given seconds pass: the app's timers, its background work and the network run meanwhile. */
    public void pass(double seconds) throws InterruptedException {
        // Wall-clock seconds: background threads and the network run in real time, while the
        // looper is advanced by each tick.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            Thread.sleep(10);
            tick();
        }
    }

    /** Lets time pass until the condition holds (at most 30 s). */
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        // 30 s of real time; a timeout names the screen it got stuck on.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end)
                throw new AssertionError("timed out on " + (top() == null ? "no screen" : top().getClass().getSimpleName()));
            Thread.sleep(10);
            tick();
        }
    }

    /** Lets time pass until the screen shows. */
    public void on(Class<? extends Activity> screen) throws InterruptedException {
        waitFor(() -> screen.isInstance(top()));
    }

    /** The main thread runs what is due by now, the band advertises, and the activities started are opened. */
    private void tick() {
        long now = System.nanoTime();
        // The looper advances by the real elapsed time, capped between 1 and 200 ms: a 10 ms sleep
        // gives 10 ms, and a 2 s pause gives only 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(200, Math.max(1, (now - clock) / 1_000_000))));
        clock = now;
        // Advertising on every tick keeps the band in range for any scan running at the time.
        band.advertise();
        follow();
    }

    /** Opens the activities the app started, as Android does, and takes off those that finished. */
    private void follow() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName c = next.getComponent();
            if ("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS".equals(next.getAction())) {
                // the phone's settings: the user allows the app's notification listener and comes back
                Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                        new ComponentName(app, NLService.class).flattenToString());
                log.append("(notification access settings: the user allows Nabu and comes back)\n");
                // The activity on top pauses and stops while the settings are shown, then restarts
                // and resumes as the user comes back.
                stack.get(stack.size() - 1).pause().stop().restart().resume();
            } else if (c != null && c.getPackageName().equals(app.getPackageName())) {
                open(next);
            } else {
                // Intents for other apps are only logged, so that screen() can report them.
                log.append("(the app opened ").append(next.toUri(0)).append(")\n");
            }
        }
        boolean topGone = false;
        // Walked from the top down, so removing an entry does not shift the ones still to be
        // checked.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                topGone |= i == stack.size() - 1;
                stack.remove(i).close();
            }
        }
        if (topGone && !stack.isEmpty())
            stack.get(stack.size() - 1).restart().resume();
        // Runs what the lifecycle calls above have posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // As Android does: the one below pauses, the new one is created and resumed, and then the
        // one below stops; one that is already finishing is left alone.
        if (below != null && !below.get().isFinishing())
            below.pause();
        try {
            stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null && !below.get().isFinishing())
            below.stop();
    }

    /** The open dialog of the top activity, if any. */
    public Dialog dialog() {
        // The latest dialog may belong to an activity further down; its context is unwrapped to
        // the Activity and compared with the top one.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing())
            return null;
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity))
            c = ((ContextWrapper) c).getBaseContext();
        return c == top() ? d : null;
    }

    /** The open popup window of the top activity (a drop-down or a quick action), if any. */
    private View popup() {
        // Scanned from the newest window; PopupWindow's own view classes have names that start
        // with its class name.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(top().getWindowManager())).getViews();
        for (int i = views.size() - 1; i >= 0; i--)
            if (views.get(i).getClass().getName().startsWith(PopupWindow.class.getName()) && views.get(i).isShown())
                return views.get(i);
        return null;
    }

    private View root() {
        // A popup covers a dialog, which covers the activity.
        if (top() != null && popup() != null)
            return popup();
        Dialog d = dialog();
        if (d != null)
            return d.getWindow().getDecorView();
        if (top() == null)
            throw new IllegalStateException("the app is closed");
        return top().getWindow().getDecorView();
    }

    private int id(String name) {
        Resources r = app.getResources();
        int id = r.getIdentifier(name, "id", app.getPackageName());
        id = id != 0 ? id : r.getIdentifier(name, "id", "android");
        // An unknown name gives MIN_VALUE, not 0, because find takes 0 to mean any id.
        return id != 0 ? id : Integer.MIN_VALUE;
    }

    public boolean shown(String id) {
        return find(root(), id(id), null) != null;
    }

    public String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The shown view of that id on the screen; "-" names the first text field that has no id. */
    public View view(String name) {
        View v = name.equals("-") ? find(root(), View.NO_ID, EditText.class) : find(root(), id(name), null);
        if (v == null)
            throw new IllegalStateException("no " + name + " on the screen");
        return v;
    }

    private View find(Class<?> type) {
        return find(root(), 0, type);
    }

    /** The first shown view of that type (null: any) and id (0: any; View.NO_ID: none) at or under v. */
    private static View find(View v, int id, Class<?> type) {
        List<View> shown = new ArrayList<>();
        find(v, id, type, shown);
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Adds each shown view of that type and id at or under v, in the order of the screen. */
    private static void find(View v, int id, Class<?> type, List<View> shown) {
        // A hidden view hides its whole subtree.
        if (!v.isShown())
            return;
        if ((type == null || type.isInstance(v)) && (id == 0 || v.getId() == id))
            shown.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                find(((ViewGroup) v).getChildAt(i), id, type, shown);
    }

    /** The screen as text: the top activity, each shown view (id, class, text) and an open dialog. */
    public String screen() {
        // The log is emptied here, so each entry is reported once.
        StringBuilder out = new StringBuilder(log);
        log.setLength(0);
        if (ShadowToast.shownToastCount() > toasts)
            out.append("toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        toasts = ShadowToast.shownToastCount();
        if (top() == null)
            return out.append("(the app is closed)\n").toString();
        out.append("== ").append(top().getClass().getSimpleName()).append('\n');
        print(top().getWindow().getDecorView(), out);
        Dialog d = dialog();
        if (d != null) {
            out.append("-- dialog\n");
            print(d.getWindow().getDecorView(), out);
        }
        if (popup() != null) {
            out.append("-- popup\n");
            print(popup(), out);
        }
        return out.toString();
    }

    private void print(View v, StringBuilder out) {
        if (!v.isShown())
            return;
        String text = text(v);
        // Only the app's own resource ids have 0x7f in the top byte, for example 0x7f0a0012;
        // framework ids do not count as own.
        boolean own = v.getId() > 0 && (v.getId() >>> 24) == 0x7f;
        // A view is printed if it has text; an own view without text is printed only if it is a
        // leaf, a clickable group or a list.
        if (text != null || (own && !(v instanceof TextView) && (!(v instanceof ViewGroup) || v.isClickable() || v instanceof AdapterView))) {
            String name = "-";
            if (v.getId() > 0) {
                try {
                    name = v.getResources().getResourceEntryName(v.getId());
                } catch (Resources.NotFoundException e) {
                    // an id made at run time
                }
            }
            out.append("  ").append(name).append(' ').append(v.getClass().getSimpleName());
            out.append(text == null ? "" : " \"" + text + "\"");
            if (v instanceof TextView && !((TextView) v).getTextColors().isStateful())
                out.append(String.format(" #%06x", ((TextView) v).getCurrentTextColor() & 0xffffff));
            out.append('\n');
        }
        // Spinners and pickers are printed as one value, so their child views are skipped.
        if (v instanceof ViewGroup && !(v instanceof AbsSpinner) && !(v instanceof DatePicker) && !(v instanceof TimePicker))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), out);
    }

    private static String text(View v) {
        if (v instanceof WebView)
            return ((WebView) v).getUrl();
        if (v instanceof DatePicker)
            return ((DatePicker) v).getYear() + "-" + (((DatePicker) v).getMonth() + 1) + "-" + ((DatePicker) v).getDayOfMonth();
        if (v instanceof TimePicker)
            return String.format("%02d:%02d", ((TimePicker) v).getHour(), ((TimePicker) v).getMinute());
        if (v instanceof AbsSpinner)
            return String.valueOf(((AbsSpinner) v).getSelectedItem());
        if (!(v instanceof TextView))
            return null;
        TextView t = (TextView) v;
        String text = t.getTransformationMethod() instanceof PasswordTransformationMethod
                ? t.getText().toString().replaceAll(".", "*") : t.getText().toString();
        if (v instanceof Checkable)
            return text + (((Checkable) v).isChecked() ? " [on]" : " [off]");
        // An empty label is left out, while an empty field that can take focus still prints.
        return text.isEmpty() && !v.isFocusable() ? null : text;
    }
}
