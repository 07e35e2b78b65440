/*
 * Verifies a phone number with a PIN sent by the SDK. The client flag, phone and FROM_PROFILE flag
 * are read from extras. A code request is sent automatically when no registration key is stored. A
 * "not received" link appears after DELAY and resends the request, and each request hides the link
 * and schedules it to reappear. Verify submits the PIN and, on success, opens the login screen
 * carrying the client flag. Cancel returns to sign-up unless the screen came from the profile.
 * SetError routes inline errors to the main thread.
 */
package com.tallavik.android.nabu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.SynapseSDK;

public class ActivityPhoneVarification extends Activity {
    /**
     * Extra key; when true, Cancel only closes this screen instead of also opening ActivitySignUp.
     */
    public static final String FROM_PROFILE = "FROM_PROFILE";

    EditText editVerifyPin;
    Button btnVerifyAccount;
    TextView tvPhone;
    TextView tvNotReceive;
    TextView tvCancel;
    TextView tvErrorMessage;
    TextView tvMessage;
    /**
     * Assigned lazily by AsyncRequest or AsyncSend and shared between them.
     */
    SynapseSDK mSdk;
    String phone;
    String clientFlag;
    boolean fromProfile = false;
    /**
     * 15000 ms, i.e. 15 seconds before the resend link is shown.
     */
    private static final int DELAY = 15000;
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_phone_varification);

        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            clientFlag = bundle.getString("TPT_CLIENT_FLAG");
            phone = bundle.getString("PHONE");
            fromProfile =  bundle.getBoolean(FROM_PROFILE);
        }
        // The automatic request runs only when the stored value is empty, so AsyncRequest then
        // passes a null key.
        if(SharedPrefHelper.getStringData(getApplicationContext(),"EMILY_REG_KEY").equalsIgnoreCase("")) {
            new AsyncRequest().execute();
        }

        editVerifyPin = (EditText)findViewById(R.id.etVerifyPin);
        tvCancel = (TextView)findViewById(R.id.tvCancel);
        tvPhone = (TextView)findViewById(R.id.tvPhone);
        tvNotReceive = (TextView)findViewById(R.id.tvNotReceive);
        // Offer a resend option once the delay has passed
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tvNotReceive != null && tvNotReceive.getVisibility() == View.GONE)
                    tvNotReceive.setVisibility(View.VISIBLE);
            }
        }, DELAY);
        tvErrorMessage = (TextView)findViewById(R.id.tvErrorMessage);
        tvMessage = (TextView)findViewById(R.id.tvMessage);
        btnVerifyAccount = (Button)findViewById(R.id.btnVerifyAccount);
        btnVerifyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String verifyPin = editVerifyPin.getText().toString();
                // An empty PIN is rejected here with an inline error; AsyncSend checks again
                // before calling the SDK.
                if(TextUtils.isEmpty(verifyPin))
                {
                    SetError(R.string.error_invalid_pin);
                } else
                {
                    new AsyncSend().execute();
                }
            }
        });
        tvNotReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncRequest().execute();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fromProfile) {
                    Intent intent = new Intent(ActivityPhoneVarification.this, ActivitySignUp.class);
                    // The client flag is forwarded only when it is non-null and non-empty;
                    // AsyncSend applies the same rule.
                    if (clientFlag != null && !clientFlag.equalsIgnoreCase(""))
                        intent.putExtra("TPT_CLIENT_FLAG", clientFlag);
                    startActivity(intent);
                }
                finish();
            }
        });
        tvPhone.setText(phone);
    }

    /**
     * Hides a visible error before each send, which also lets the next SetError show new text.
     */
    public void ClearErrors(){
        if (tvErrorMessage != null) {
            if (tvErrorMessage.getVisibility() == View.VISIBLE)
                tvErrorMessage.setVisibility(View.GONE);
        }
    }

    /**
     * On the main thread the text is set only while the view is hidden, so an error already
     * showing keeps its text until ClearErrors runs. From any other thread the method reposts
     * itself to the main looper and takes the first branch there.
     */
    public void SetError(final int errorText)
    {
        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (tvErrorMessage != null) {
                if (tvErrorMessage.getVisibility() == View.GONE) {
                    tvErrorMessage.setText(errorText);
                    tvErrorMessage.setVisibility(View.VISIBLE);
                }
            }
        } else
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run() {
                    SetError(errorText);
                }
            };

            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(r);
        }
    }
    private class AsyncSend extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            ClearErrors();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The PIN is read again in the background, so an empty field makes the task do
            // nothing.
            final String verifyPin = editVerifyPin.getText().toString();

            if(!TextUtils.isEmpty(verifyPin))
            {
                try
                {
                    mSdk = SynapseSDK.GetInstance();
                    mSdk.SendVerification(phone, LoginType.Phone,verifyPin );
                    // Login opens only after SendVerification returns normally. On a CopException
                    // the message is toasted, other exceptions are only printed, and the user
                    // stays to retry.
                    Intent intent = new Intent(ActivityPhoneVarification.this,ActivityLogin.class);
                    if(clientFlag != null && !clientFlag.equalsIgnoreCase(""))
                        intent.putExtra("TPT_CLIENT_FLAG", clientFlag);
                    startActivity(intent);
                    finish();

                }catch (final CopException exp)
                {
                    final String errorMessage = exp.GetMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                    exp.printStackTrace();
                }catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
            return null;
        }

    }

    private class AsyncRequest extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            // Hiding the link and posting a fresh delayed show gives each resend its own DELAY
            // wait before the link returns.
            if (tvNotReceive != null && tvNotReceive.getVisibility() == View.VISIBLE)
                tvNotReceive.setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tvNotReceive != null && tvNotReceive.getVisibility() == View.GONE)
                        tvNotReceive.setVisibility(View.VISIBLE);
                }
            }, DELAY);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String key = SharedPrefHelper.getStringData(getApplicationContext(),"EMILY_REG_KEY");
            try
            {
                if(mSdk == null) {
                    mSdk = SynapseSDK.GetInstance();
                }
                // An empty stored key is sent to the SDK as null rather than as an empty string.
                if(TextUtils.isEmpty(key))
                    key = null;
                mSdk.RequestVerification(phone, LoginType.Phone, key);

            }catch(NotLoggedInException e)
            {
                e.printStackTrace();
            }catch (final CopException exp)
            {
                final String errorMessage = exp.GetMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
                exp.printStackTrace();
            }catch(InvalidTokenException e)
            {
                e.printStackTrace();
            }
            return null;

        }
    }
}
