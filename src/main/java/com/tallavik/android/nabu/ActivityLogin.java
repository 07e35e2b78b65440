/*
 * Runs the sign-in screen: it checks the typed email or phone and password, signs in through
 * SynapseSDK on a background task, then picks the next screen from the account state and whether a
 * client app started the login. After a successful login it also checks Google Play Services and,
 * if no registration id is stored for the current app version, registers with GCM in the
 * background. It then sends that id to the backend and stores it. The fields `clientId`, `m_sdk`,
 * `gcm` and `regid` are shared by the UI callbacks and the inner AsyncTasks. A separate task loads
 * the password-reset URL and shows it in a web-view dialog.
 */
package com.tallavik.android.nabu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tallavik.android.nabu.db.DatabaseHelper;
import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.fragments.F_WebViewFragment;
import com.tallavik.android.nabu.listeners.DeviceTokenRequestCallback;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.processors.DeviceTokenProcessor;
import com.tallavik.android.nabu.services.NabuAuthenticatorService;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.AuthenticationException;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserData;

import java.io.IOException;

public class ActivityLogin extends Activity implements F_WebViewFragment.F_WebViewFragmentListener {
    /**
     * Request code passed to the Play Services error dialog, so the result of the user's fix comes
     * back under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    EditText etUsername, etPassword;

    TextView tvError;
    TextView tvForgotPassword;

    ProgressBar pgBar;
    TextView tvCreate;
    Button btnLogin;
    SynapseSDK m_sdk;

    ScrollView svRoot;
    Context context;

    /**
     * These two keys are written together by storeRegistrationId, so a saved registration id can
     * be matched to the app version it was made under.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    GoogleCloudMessaging gcm;
    /**
     * Set on the UI thread by getRegistrationId after login, and overwritten on a background
     * thread by AsyncRegister.
     */
    String regid;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String F_WEBVIEW = "F_WEBVIEW";
    /**
     * Set only when the launching intent carries TPT_CLIENT_FLAG. A non-empty clientId switches
     * the post-login flow to the client authorization path and is forwarded to sign-up and to the
     * authenticator service.
     */
    String clientId, clientApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_login);
        super.onCreate(savedInstanceState);

            context = getApplicationContext();
            Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey("TPT_CLIENT_FLAG")) {
            clientId = extras.getString("TPT_CLIENT_FLAG");
            clientApp = extras.getString("TPT_CLIENT_APP");
        }

        svRoot = (ScrollView) findViewById(R.id.svRoot);
        tvCreate = (TextView) findViewById(R.id.tvCreateAccount);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        etPassword = (EditText) findViewById(R.id.etPassword);
        pgBar = (ProgressBar) findViewById(R.id.pgBar);
        etUsername = (EditText) findViewById(R.id.etUserName);
        tvError = (TextView) findViewById(R.id.tvError);
        tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);

        // Setting the default typeface first keeps the password in the same font as the username,
        // while the transformation method still masks each character.
        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());

        m_sdk = SynapseSDK.GetInstance();//static object, no worries memory leak

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is not, so spaces in the password count
                // toward the 8-character minimum. For example, "abc" passes the empty check and
                // then fails the length check.
                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString();
                // The checks run in order and stop at the first failure, so only one error message
                // is shown at a time.
                if (!Utility.isEmailValid(username) && !Utility.isPhoneValid(username)) {
                    SetError(R.string.error_email_phone);
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    SetError(R.string.error_password);
                    return;
                }
                if (password.length() < 8) {
                    SetError(R.string.error_password_length);
                    return;
                }

                //try the simple login
                new LoginHelper().execute();
            }
        });

        tvCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToSignUp("", "");
            }
        });

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                (new AsyncForgotEmail()).execute();
            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting to the main-thread queue makes the scroll run after the current focus
                // change has been handled, which brings the lower fields and buttons into view.
                final Handler h = new Handler();
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        svRoot.scrollTo(0, svRoot.getBottom());
                    }
                });
            }
        });

        etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final Handler h = new Handler();
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        svRoot.scrollTo(0, svRoot.getBottom());
                    }
                });
            }
        });
    }

    /**
     * Opens sign-up on a cleared activity stack and forwards the client flag when there is one. It
     * then finishes this screen, so Back does not return to the login form.
     */
    private void goToSignUp(String verificationCode, String userName) {

        Intent signupIntent = new Intent(ActivityLogin.this, ActivitySignUp.class);
        signupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (!TextUtils.isEmpty(clientId))
            signupIntent.putExtra("TPT_CLIENT_FLAG", clientId);

        startActivity(signupIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume. It may show a fix-up dialog, or finish this screen when
        // the device cannot be fixed.
        checkPlayServices();
    }

    @Override
    public void onBackPressed() {
        // Tells the authenticator service that the user cancelled, passing clientId even when it
        // is null, before the normal Back handling closes the screen.
        Intent authIntent = new Intent();
        authIntent.setClass(this, NabuAuthenticatorService.class);
        authIntent.putExtra("TPT_CLIENT_FLAG", clientId);
        authIntent.putExtra("TPT_USER_CANCEL", true);
        startService(authIntent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        clientId = null;
        super.onDestroy();
    }

    /**
     * Returns a two-element array: index 0 is a status (0 means success, otherwise an error code)
     * and index 1 is the number of phone logins. It returns null when the SDK reports an invalid
     * token or no login, and in that case only errorMessage is set.
     */
    class LoginHelper extends AsyncTask<String, Void, Integer[]> {
        String id;
        String password;
        boolean isPhoneVerified = false;
        String errorMessage;

        @Override
        protected void onPreExecute() {
            // The inputs are read here on the UI thread, because doInBackground must not touch
            // views.
            id = etUsername.getText().toString().trim();
            password = etPassword.getText().toString();

            pgBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer[] doInBackground(String... arg0) {
            try {
                // The login type comes from the same validators as the click handler. Email is
                // tested first, so an input that is valid as both is sent as an Email login.
                if (Utility.isEmailValid(id)) {
                    m_sdk.Login(id, password, LoginType.Email, true);
                } else if (Utility.isPhoneValid(id)) {
                    m_sdk.Login(id, password, LoginType.Phone, true);
                } else {

                    // No login call is made in this branch. The toast is posted to the UI thread
                    // because this code runs on the worker thread, and execution then falls
                    // through to the user-data steps below.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(), R.string.error_username, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Caches the SDK user data in the app-wide singleton, so other screens can read it
                // without asking the SDK again.
                AppSingleton.getInstance().sdkUserData = SynapseSDK
                        .GetInstance().GetUserData();

                UserData data = m_sdk.GetUserData();
                // Only the first phone login, at index 0, decides isPhoneVerified. With a count of
                // zero the flag stays false.
                int count = data.GetPhoneLoginCount();

                if (count > 0) {
                    UserData.LoginData lData = data.GetPhoneLogin(0);
                    isPhoneVerified = lData.Verified;
                }

                // Success result. For example, one verified phone login gives {0, 1}, and
                // onPostExecute then sends the user past phone entry.
                Integer[] arr = new Integer[2];
                arr[0] = 0;
                arr[1] = count;
                return arr;
            } catch (AuthenticationException ex) {
                ex.printStackTrace();
                errorMessage = ex.GetMessage();
                // Authentication failed
                Integer[] arr = new Integer[2];
                // A fixed non-zero status marks an authentication failure, so onPostExecute takes
                // its failure branch and shows errorMessage.
                arr[0] = 9999;
                arr[1] = 0;
                return arr;
            } catch (CopException ex) {
                ex.printStackTrace();
                errorMessage = ex.GetMessage();
                Integer[] arr = new Integer[2];
                // The SDK's first error code becomes the status. onPostExecute treats it as a
                // failure unless it equals 0.
                arr[0] = ex.GetFirstError().GetErrorCode();
                arr[1] = 0;
                return arr;

            } catch (InvalidTokenException e) {
                // Both of these cases fall through to return null, and onPostExecute then only
                // shows errorMessage if it is non-empty.
                e.printStackTrace();
                errorMessage = e.getMessage();
            } catch (NotLoggedInException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer[] errors) {
            // The spinner shown in onPreExecute is hidden first, whatever the outcome.
            pgBar.setVisibility(View.GONE);

            if (errors != null) {
                Intent output = new Intent();
                // errors[0] is an Integer, so equals compares it with the boxed value 0.
                if (errors[0].equals(0)) {
                    try {
                        // Login carries on even without Play Services; only the GCM registration
                        // is skipped.
                        if (checkPlayServices()) {
                            gcm = GoogleCloudMessaging.getInstance(ActivityLogin.this);
                            regid = getRegistrationId(context);

                            // An empty id means nothing is stored, or it was stored under another
                            // app version. In either case a new registration is started.
                            if (regid.isEmpty()) {
                                registerInBackground();
                            }

                        } else {
                            Logger.e("No valid Google Play Services APK found.");
                        }
                        // Stores the signed-in user's id under "UUID" on every successful login.
                        SharedPrefHelper.saveData(ActivityLogin.this, "UUID", SynapseSDK.GetInstance().GetCurrentUser().GetId());
                        Toast.makeText(ActivityLogin.this, R.string.login_successful, Toast.LENGTH_LONG).show();

                        String id = SharedPrefHelper.getStringData(ActivityLogin.this, "LAST_UUID");

                        // When the signed-in user differs from the last one, the stored Device
                        // rows and the in-memory paired list are cleared, so the new account
                        // starts with no devices. A missing LAST_UUID makes equalsIgnoreCase
                        // return false, so the first login also clears them.
                        if (!SynapseSDK.GetInstance().GetCurrentUser().GetId().equalsIgnoreCase(id)) {
                            SharedPrefHelper.saveData(ActivityLogin.this, "LAST_UUID", SynapseSDK.GetInstance().GetCurrentUser().GetId());
                            DatabaseHelper.getInstance(ActivityLogin.this).deleteAll(new Device());
                            AppSingleton.getInstance().getPairedDeviceList(ActivityLogin.this).clear();
                        }

                        // Without a client flag, the route is as follows. If the account has no
                        // verified first phone login, the user goes to phone entry. If it is
                        // verified, the user goes to ActivityAccountCreated when no devices are
                        // paired, or to ActivityMain otherwise.
                        if (TextUtils.isEmpty(clientId)) {
                            if (errors[1] > 0 && isPhoneVerified) {
                                if (AppSingleton.getInstance().getPairedDeviceList(ActivityLogin.this).size() <= 0) {
                                    output.setClass(ActivityLogin.this, ActivityAccountCreated.class);
                                    ActivityLogin.this.startActivity(output);
                                } else {
                                    output.setClass(ActivityLogin.this, ActivityMain.class);
                                    ActivityLogin.this.startActivity(output);
                                }
                                finish();
                            } else {
                                output.setClass(ActivityLogin.this, ActivityPhoneNumberEntry.class);
                                ActivityLogin.this.startActivity(output);
                                finish();
                            }
                            setResult(RESULT_OK);
                        } else {
                            Logger.e("starting auth service");
                            // With a client flag, an already authorized client app goes straight
                            // to the authenticator service with AUTHORIZE set. Otherwise the user
                            // is shown the authorization screen in a new task.
                            boolean isHave = Utility.isClientAuthorize(ActivityLogin.this, clientId, clientApp);
                            if (isHave) {
                                output.setClass(ActivityLogin.this, NabuAuthenticatorService.class);
                                output.putExtra("TPT_CLIENT_FLAG", clientId);
                                output.putExtra("AUTHORIZE", true);
                                startService(output);
                            } else {
                                output.setClass(ActivityLogin.this, ActivityAuthorize.class);
                                output.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                output.putExtra("TPT_CLIENT_FLAG", clientId);
                                ActivityLogin.this.startActivity(output);
                            }
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        output.putExtra("ErrorCode", errors);
                        setResult(RESULT_CANCELED);
                        if (!TextUtils.isEmpty(errorMessage)) {
                            Toast.makeText(ActivityLogin.this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ActivityLogin.this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Failure path: the screen stays open so the user can retry, and the SDK
                    // message is shown when there is one.
                    output.putExtra("ErrorCode", errors);
                    setResult(RESULT_CANCELED);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(ActivityLogin.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (!TextUtils.isEmpty(errorMessage)) {
                Toast.makeText(ActivityLogin.this, errorMessage, Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onDialogCancelled() {

    }

    @Override
    public void onFailed() {

    }

    /**
     * Loads the password-reset URL off the main thread, then shows it in a web-view dialog
     * fragment tagged F_WEBVIEW.
     */
    private class AsyncForgotEmail extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Re-fetches the SDK instance if the field was never set, because this task reads it
            // from the worker thread.
            if (m_sdk == null)
                m_sdk = SynapseSDK.GetInstance();

            String url = m_sdk.GetPasswordResetUrl();

            return url;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //Reset Account Activity
            {
                F_WebViewFragment f = new F_WebViewFragment();
                Bundle bundle = new Bundle();
                // The fragment reads the page to load from "URL", and the success and failure
                // patterns from "URL_PATTERN" and "FAIL_URL_PATTERN".
                bundle.putString("URL", result);
                bundle.putString("URL_PATTERN", "http://dummyurl");
                bundle.putString("FAIL_URL_PATTERN", "http://dummyurl");
                f.setArguments(bundle);
                f.show(getFragmentManager(), F_WEBVIEW);
            }
        }
    }

    /**
     * Safe to call from any thread. Off the main thread it posts itself to the main looper, and
     * that second call takes the first branch and updates the error view.
     */
    public void SetError(final int resourceId) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            tvError.setText(resourceId);
            tvError.setVisibility(View.VISIBLE);
        } else {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    SetError(resourceId);
                }

            };

            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(r);
        }
    }

    /**
     * Returns the stored registration id, or "" when none is stored or the app version has
     * changed. For example, an id saved under version 3 and read under version 4 gives "".
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.e("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.e("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads versionCode for this app's own package. The lookup of its own package is not expected
     * to fail, so failure is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers with GCM, sends the id to the backend and stores it, all on a worker thread,
     * because gcm.register blocks.
     */
    private class AsyncRegister extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(ActivityLogin.this);
                }
                Logger.e("registering gcm");
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;
                Logger.e(msg);

                // On an IOException neither the backend call nor the local save happens, so
                // getRegistrationId returns "" again and the next login retries the registration.
                sendRegistrationIdToBackend(regid);

                // Persist the regID - no need to register again.
                storeRegistrationId(ActivityLogin.this, regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
                ex.printStackTrace();
            }
            return msg;
        }
    }

    private void registerInBackground() {
        (new AsyncRegister()).execute();
    }

    private void sendRegistrationIdToBackend(String regId) {
        DeviceTokenProcessor dtp = new DeviceTokenProcessor(this);
        // Reports the id to the backend under the platform label "Google Play". The callbacks only
        // log on success and do nothing on failure.
        dtp.request(this, regId, "Google Play", new DeviceTokenRequestCallback() {

            @Override
            public void onRequestSuccess(Boolean response) {
                Logger.e("Server regid success");
            }

            @Override
            public void onRequestFailed(String errorMessage) {

            }
        });
    }

    /**
     * Saves the id together with the current app version. commit writes synchronously, and the
     * caller runs on AsyncRegister's worker thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Logger.e("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Uses the private preferences file named after ActivitySplash, so any code that opens that
     * same file reads these registration values.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(ActivitySplash.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(getString(R.string.error_config, name));
        }
    }

    /**
     * Returns true only when Play Services is available. A fixable problem shows Google's error
     * dialog, an unfixable one finishes this screen, and both return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.e("NABU", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
