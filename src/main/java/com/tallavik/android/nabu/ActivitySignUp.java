/*
 * Runs the account sign-up screen: it reads an email, a phone number with a chosen country dial
 * code, an ID and a password pair, checks them locally, then registers through the SDK on a
 * background thread and moves on to phone verification. An optional social login, started from the
 * Facebook or Google button, shows a web-view dialog whose callbacks store an access token that
 * signUp later attaches to the request. The fields provider, token, countryList and index are
 * shared between the UI handlers and signUp, so the country picker and the social login must
 * finish before Create is pressed to affect the request. Errors from any thread reach tvError
 * through SetError, which moves the update to the main thread.
 */
package com.tallavik.android.nabu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.fragments.F_LoginWebViewFragment;
import com.tallavik.android.nabu.listeners.FacebookSocialNetwork;
import com.tallavik.android.nabu.listeners.GoogleSocialNetwork;
import com.tallavik.android.nabu.models.Country;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.AuthenticationException;
import com.tallavik.synapsesdk.RazerArgumentException;
import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ActivitySignUp extends Activity implements F_LoginWebViewFragment.SNSEmailExtractListener {

    EditText editTextEmail;
    EditText editPhone;
    EditText editRazerId;
    EditText editPassword;
    EditText editConfirmPassword;
    TextView tvAvailability;
    Button btnCreate;
    Button btnCountryCode;
    TextView tvLogin;
    TextView tvError;
    LinearLayout llAltLogin;
    TextView tvAlternativeLogin;

    /**
     * Set to true when a social login dialog is opened, and back to false on token success, on
     * failure, or on a cancel reported as unsuccessful.
     */
    boolean snsLoginFlag = false;

    private static final String FACEBOOK = "FACEBOOK";
    private static final String GOOGLE = "GOOGLE";
    /**
     * Records which social button was pressed last; onTokenReceiveSuccess compares it with
     * FACEBOOK and GOOGLE to decide which provider icon to show.
     */
    String snsType = "";

    /**
     * Holds the "TPT_CLIENT_FLAG" extra from the launching intent and stays null when no extras
     * were passed; it is forwarded to the login or verification screen only when it is non-empty.
     */
    String clientFlag;

    /**
     * These are inclusive bounds checked in signUp: an ID of 5 to 24 characters and a password of
     * 8 to 200 characters pass, so 4 or 25 ID characters fail, as do 7 or 201 password characters.
     */
    private static final int MAX_RAZER_ID_LENGTH = 24;
    private static final int MIN_RAZER_ID_LENGTH = 5;
    private static final int MIN_PASS_LENGTH = 8;
    private static final int MAX_PASSWORD_LENGTH = 200;

    ImageButton btnFacebook;
    ImageButton btnGoogle;

    ImageView imgLink;
    ImageView imgFacebook;
    ImageView imgGoogle;

    /**
     * Holds the countries loaded in onCreate; index is the position of the selected country in
     * this list and is passed with the typed number to Utility.getPhoneNumber in both signUp and
     * goToVerification.
     */
    List<Country> countryList = new ArrayList<Country>();
    int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_sign_up);
        super.onCreate(savedInstanceState);

        // init views
        editRazerId = (EditText) findViewById(R.id.etRazerId);
        editTextEmail = (EditText) findViewById(R.id.etUserName);
        editPhone = (EditText) findViewById(R.id.etPhoneNumber);
        editPassword = (EditText) findViewById(R.id.etPassword);
        editConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        btnCreate = (Button) findViewById(R.id.btnCreate);
        tvLogin = (TextView) findViewById(R.id.tvLogin);
        btnCountryCode = (Button) findViewById(R.id.btnCountryCode);
        tvAvailability = (TextView) findViewById(R.id.tvCheckAvailablity);
        btnFacebook = (ImageButton) findViewById(R.id.imgBtnFacebook);
        btnGoogle = (ImageButton) findViewById(R.id.imgBtnGoogle);
        imgLink = (ImageView) findViewById(R.id.imgLink);
        imgFacebook = (ImageView) findViewById(R.id.imgFacebook);
        imgGoogle = (ImageView) findViewById(R.id.imgGoogle);
        tvAlternativeLogin= (TextView) findViewById(R.id.tvAlternativeLogin);
        llAltLogin= (LinearLayout) findViewById(R.id.llAltLogin);


        // Make text box passwords
        editPassword.setTransformationMethod(new PasswordTransformationMethod());
        editConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());

        // Whenever the email text becomes a valid address, the ID field is overwritten with the
        // part before the first '@'. A later edit to the email therefore replaces a hand-typed ID,
        // and filling the email from a social login triggers this as well.
        editTextEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = editTextEmail.getText().toString().trim();
                if (Utility.isEmailValid(email)) {
                    editRazerId.setText(email.split("@")[0]);
                }
            }
        });

        // Set click events
        tvAvailability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created per click because an AsyncTask instance can be executed
                // only once.
                new AsyncCheckAvailablity().execute();
            }
        });

        tvError = (TextView) findViewById(R.id.tvError);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            clientFlag = bundle.getString("TPT_CLIENT_FLAG");
        }

        // Sign up button
        btnCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both validation and registration run on the task's background thread, which is
                // why signUp reports its errors through SetError.
                new AsyncSignUp().execute();
            }
        });

        // Country code button
        btnCountryCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    showCountryList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Login link
        tvLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoLogin();
            }

        });

        // If parsing throws, the exception is only printed and countryList keeps the empty list it
        // was initialised with, so the picker then shows no items.
        try {
            countryList = Utility.loadCountryList(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 选择国别
        String countryIso = Utility.getCountryISO(this);
        // Preselects the country whose ISO code matches the device's. With no match, index stays 0
        // and the button keeps its layout text, but phone numbers are still built from entry 0.
        if (countryList != null && countryList.size() != 0) {
            for (int i = 0; i < countryList.size(); i++) {
                if (countryList.get(i).code.equalsIgnoreCase(countryIso)) {
                    index = i;
                    btnCountryCode.setText(countryList.get(i).dialcode);

                    break;
                }
            }
        }

        //doing social network
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // signUp reads provider to choose how the token is attached, while snsType decides
                // which icon is shown once the token arrives.
                provider = FACEBOOK;
                snsLoginFlag = true;
                snsType = FACEBOOK;

                // The dialog is shown under the F_WEBVIEW tag, which both token callbacks use to
                // find and dismiss it. Its arguments carry the start URL plus a success and a
                // failure URL pattern.
                F_LoginWebViewFragment mFacebookLoginFragment = new F_LoginWebViewFragment();
                Bundle args = new Bundle();
                args.putString("URL", "https://www.facebook.com/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=https://www.facebook.com/connect/login_success.html&response_type=token&scope=email");
                args.putString("URL_PATTERN", "https://www.facebook.com/connect/login_success.html#access_token=");
                args.putString("FAIL_URL_PATTERN", "https://www.facebook.com/connect/login_success.html?error=access_denied");
                mFacebookLoginFragment.setArguments(args);
                mFacebookLoginFragment.show(ActivitySignUp.this.getFragmentManager(), F_WEBVIEW);
            }
        });
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                provider = GOOGLE;
                snsLoginFlag = true;
                snsType = GOOGLE;

                F_LoginWebViewFragment mGoogleLoginFragment = new F_LoginWebViewFragment();
                Bundle args = new Bundle();
                args.putString("URL", "https://accounts.google.com/AccountChooser?service=lso&continue=https%3A%2F%2Faccounts.google.com%2Fo%2Foauth2%2Fauth%3Fresponse_type%3Dtoken%26scope%3Demail%26redirect_uri%3Dhttps%3A%2F%2Fauth.vendor.example%26client_id%3DYOUR_GOOGLE_CLIENT_ID%26hl%3Den%26from_login%3D1%26as%3D4da15e7900300529&btmpl=authsub&hl=en");
                args.putString("URL_PATTERN", "https://auth.vendor.example/#access_token=");
                args.putString("FAIL_URL_PATTERN", "https://auth.vendor.example/#error=access_denied");
                mGoogleLoginFragment.setArguments(args);
                mGoogleLoginFragment.show(ActivitySignUp.this.getFragmentManager(), F_WEBVIEW);
            }
        });
    }

    private void gotoLogin() {
        Intent intent = new Intent(this, ActivityLogin.class);
        // CLEAR_TOP closes the activities above an existing login instance in the task, so the
        // user returns to that instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(clientFlag)) {
            intent.putExtra("TPT_CLIENT_FLAG", clientFlag);
        }
        startActivity(intent);
        finish();
    }

    String provider;
    String token;

    /**
     * Runs on AsyncSignUp's background thread. It checks the fields in a fixed order and stops at
     * the first failure, showing one message: email, phone, ID present, ID length, password match,
     * password length. Only after all checks pass does it build the request, add the social token
     * when a provider was chosen, and register.
     */
    protected void signUp() {
        //check parameters
        String razerId = editRazerId.getText().toString();
        String email = editTextEmail.getText().toString().trim();
        // Combines the dial code of the country at index with the typed digits; goToVerification
        // repeats the same call, so both places use the same number.
        String phone = Utility.getPhoneNumber(countryList, index, editPhone.getText().toString());
        String password = editPassword.getText().toString();
        String password1 = editPassword.getText().toString();
        String password2 = editConfirmPassword.getText().toString();

        if (!Utility.isEmailValid(email)) {
            SetError(R.string.error_email);
            return;
        }

        if (!Utility.isPhoneValid(phone)) {
            SetError(R.string.error_phone_number);
            return;
        }

        // check razer Id
        if (TextUtils.isEmpty(razerId)) {
            SetError(R.string.error_razer_id);
            return;
        }
        if (razerId.length() < MIN_RAZER_ID_LENGTH || razerId.length() > MAX_RAZER_ID_LENGTH) {
            SetError(R.string.error_razer_id_length);
            return;
        }

        // check password
        if (!TextUtils.equals(password1, password2)) {
            SetError(R.string.error_password_nomatch);
            return;
        }
        if (password1.length() < MIN_PASS_LENGTH || password1.length() > MAX_PASSWORD_LENGTH) {
            SetError(R.string.error_password_length);
            return;
        }

        // do sign up
        try {
            SignupRequest signupReq;
            signupReq = new SignupRequest(razerId, email, phone, password);

            //setSNS
            signupReq.SetTransferPhone(true);

            // provider is set only by the social buttons, and token is whatever
            // onTokenReceiveSuccess last stored.
            if (!TextUtils.isEmpty(provider)) {
                if (provider.equalsIgnoreCase(FACEBOOK)) {
                    signupReq.SetSocialNetwork(new FacebookSocialNetwork(token));
                }
                if (provider.equalsIgnoreCase(GOOGLE)) {
                    signupReq.SetSocialNetwork(new GoogleSocialNetwork(token));
                }
            }

            try {
                // On success, the returned key is stored in shared preferences under
                // "EMILY_REG_KEY" before the verification screen is opened.
                String regKey = SynapseSDK.GetInstance().Register(signupReq);
                SharedPrefHelper.saveData(getApplicationContext(), "EMILY_REG_KEY", regKey);
                goToVerification();
            } catch (RazerArgumentException ex) {
                if (ex.FailedFieldIs("SignupRequest Email")) {
                    SetError(R.string.error_email);
                } else if (ex.FailedFieldIs("SignupRequest Password")) {
                    SetError(R.string.error_password);
                } else if (ex.FailedFieldIs("SignupRequest Phone")) {
                    SetError(R.string.error_phone_number);
                } else if (ex.FailedFieldIs("UserData RazerId")) {
                    SetError(R.string.error_razer_id);
                } else {
                    SetError(R.string.error_unknown);
                }
            } catch (AuthenticationException ex) {
                final String errorMessage = ex.GetMessage();
                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }

                });
                ex.printStackTrace();
            }
        } catch (RazerArgumentException e) {
            SetError(R.string.error_unknown);
            e.printStackTrace();
        }
    }

    /**
     * Clears errors on the main thread, asks the SDK in the background whether the typed ID is
     * free, then colours the ID text green if it is and red if it is not.
     */
    private class AsyncCheckAvailablity extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            ClearErrors();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SynapseSDK mSdk = SynapseSDK.GetInstance();
            boolean ableToUse = mSdk.RazerIdAvailable(editRazerId.getText().toString());

            return ableToUse;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The Boolean is unboxed here; doInBackground returns an autoboxed primitive, so the
            // value is never null.
            if (result == true) {
                editRazerId.setTextColor(Color.GREEN);
            } else {
                editRazerId.setTextColor(Color.RED);
            }
            super.onPostExecute(result);
        }

    }

    private class AsyncSignUp extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            ClearErrors();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            signUp();
            return null;
        }
    }

    /**
     * Passes the composed phone number, and the client flag when it is non-empty, to the
     * verification screen, then finishes so Back does not return to the form.
     */
    private void goToVerification() {
        Intent intent = new Intent(this, ActivityPhoneVarification.class);
        if (clientFlag != null && !clientFlag.equalsIgnoreCase("")) {
            intent.putExtra("TPT_CLIENT_FLAG", clientFlag);
        }
        String phone = Utility.getPhoneNumber(countryList, index, editPhone.getText().toString());
        intent.putExtra("PHONE", phone);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leads to the login screen instead of the previous activity in the stack.
        gotoLogin();
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the items as "name, dialcode" in countryList order so that list positions match
     * index. The row checked when OK is pressed becomes the new index, and its dial code becomes
     * the button label.
     */
    private void showCountryList() throws JSONException {
        CharSequence[] items = new CharSequence[countryList.size()];
        for (int i = 0; i < countryList.size(); i++) {
            Country c = countryList.get(i);
            items[i] = c.name + ", " + c.dialcode;
        }

        new AlertDialog.Builder(this)
                .setSingleChoiceItems(items, index, null)
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            index = selectedPosition;
                            btnCountryCode.setText(countryList.get(selectedPosition).dialcode);
                        }
                }).show();
    }

    /**
     * Can be called from any thread. On the main thread it updates tvError directly; otherwise it
     * posts a Runnable that calls SetError again on the main looper, where the first branch runs.
     */
    public void SetError(int errorText) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            tvError.setText(errorText);
            tvError.setVisibility(View.VISIBLE);
        } else {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    SetError(errorText);
                }
            };
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(r);
        }
    }

    /**
     * Only hides tvError, leaving its text until the next SetError. It is called from
     * onPreExecute, which runs on the main thread.
     */
    public void ClearErrors() {
        tvError.setVisibility(View.GONE);
    }

    String email;

    @Override
    public void onTokenReceiveSuccess(String token, String email) {
        snsLoginFlag = false;
        Toast.makeText(this, R.string.login_successful, Toast.LENGTH_SHORT).show();
        this.email = email;
        this.token = token;
        editTextEmail.setText(email);
        imgLink.setVisibility(View.VISIBLE);
        tvAlternativeLogin.setVisibility(View.VISIBLE);

        if (snsType.equals(FACEBOOK)) {
            imgFacebook.setVisibility(View.VISIBLE);
            imgGoogle.setVisibility(View.GONE);
            llAltLogin.setVisibility(View.GONE);
        }
        if (snsType.equals(GOOGLE)) {
            imgGoogle.setVisibility(View.VISIBLE);
            imgFacebook.setVisibility(View.GONE);
            llAltLogin.setVisibility(View.GONE);
        }
        // If no fragment carries the tag, the lookup yields null and the resulting exception from
        // dismiss is caught and printed.
        try {
            DialogFragment webViewDialog = (DialogFragment) ActivitySignUp.this.getFragmentManager().findFragmentByTag(F_WEBVIEW);
            webViewDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTokenReceiveFailed(String error) {
        snsLoginFlag = false;
        try {
            DialogFragment webViewDialog = (DialogFragment) ActivitySignUp.this.getFragmentManager().findFragmentByTag(F_WEBVIEW);
            webViewDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogCancelled(boolean success) {
        if (!success) {
            snsLoginFlag = false;
        }
    }

    private static final String F_WEBVIEW = "F_WEBVIEW";
}
