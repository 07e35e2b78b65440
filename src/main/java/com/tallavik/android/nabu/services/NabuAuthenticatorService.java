/*
 * Hands tokens to other apps over a Messenger binder. A bound client sends a CLIENT_CODE message
 * carrying a client id, a scope and a session string. If the user is logged in and the client app
 * is already authorised, the service authorises it at once; otherwise it opens ActivityLogin or
 * ActivityAuthorize. Those screens restart the service with extras that either continue
 * authorisation or send an error. Authorisation first makes sure a user refresh token is stored,
 * then asks AuthorizeProcessor for client tokens and records the client in preferences. The result
 * or error goes back as a TE or TE_ERROR message through the Messenger that MessengerHelper holds,
 * after which that message is cleared and the service stops itself.
 */
package com.tallavik.android.nabu.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tallavik.android.nabu.ActivityAuthorize;
import com.tallavik.android.nabu.ActivityLogin;
import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.listeners.AuthorizeRequestCallback;
import com.tallavik.android.nabu.listeners.TokenCallback;
import com.tallavik.android.nabu.models.MessengerHelper;
import com.tallavik.android.nabu.models.Token;
import com.tallavik.android.nabu.processors.AuthorizeProcessor;
import com.tallavik.android.nabu.processors.TokenProcessor;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.HashSet;
import java.util.Set;

public class NabuAuthenticatorService extends Service {
    /**
     * Reply `what` codes: TE carries tokens and TE_ERROR carries an error text. CLIENT_CODE is the
     * request code that clients send.
     */
    private static final int TE = 299;
    private static final int TE_ERROR = 300;
    public static final int CLIENT_CODE = 199;
    private static final String CLIENT_ID = "clientId";
    private static final String REQUEST_SCOPE = "scope";
    /**
     * Incoming client messages are handled by ConvertHanlder on the thread that constructed the
     * service.
     */
    private Messenger messsg = new Messenger(new ConvertHanlder());
    private static final String RAND_STRING = "sessionToken";
    /**
     * Reply bundle keys: RESP1 is the access token, RESP2 the refresh token, RESP3 the expiry int,
     * RESP4 the scope and RESP5 the error message.
     */
    private static final String RESP_DATA = "RESP1";
    private static final String RESP2_DATA = "RESP2";
    private static final String RESP3_DATA = "RESP3";
    private static final String RESP4_DATA = "RESP4";
    private static final String RESP5_DATA = "RESP5";
    /**
     * Request state shared between the message handler, the start-command path and the async
     * callbacks. A newer request overwrites it before earlier callbacks finish.
     */
    String clientId, randString, scope, clientApp;
    SynapseSDK sdk;

    public NabuAuthenticatorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messsg.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Start commands from the login and authorise screens carry the client id. Other
                // intents fall through and only return START_STICKY.
                if (bundle.containsKey("TPT_CLIENT_FLAG")) {
                    clientId = bundle.getString("TPT_CLIENT_FLAG");
                    sdk = SynapseSDK.GetInstance();
                    Logger.e(clientId);
                    if (sdk.IsLoggedin()) {
                        Logger.e("logged in");
                        // When logged in, the authorise screen's answer decides the outcome: false
                        // sends "USER REJECTED" and true continues to authorisation.
                        if (bundle.containsKey("AUTHORIZE")) {
                            boolean isClientAuthorize = bundle.getBoolean("AUTHORIZE");
                            if (isClientAuthorize == false) {
                                sendError("USER REJECTED");
                            } else {
                                authorizeClient();
                            }
                        }
                    } else {
                        // Not logged in: only an explicit cancel from the login screen produces an
                        // error reply; otherwise nothing is sent yet.
                        if (bundle.containsKey("TPT_USER_CANCEL")) {
                            boolean cancel = bundle.getBoolean("TPT_USER_CANCEL");
                            if (cancel) {
                                sendError("USER CANCELLED");
                            }
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    private void authorizeClient() {
        // The user's refresh token is cached in preferences. Only when it is empty is a fresh
        // token pair fetched with the current user's id and token.
        String refreshToken = SharedPrefHelper.getStringData(this, "RTOKEN");
        if (TextUtils.isEmpty(refreshToken)) {
            TokenProcessor tokenProcessor = new TokenProcessor(this);
            tokenProcessor.request(this, SynapseSDK.GetInstance().GetCurrentUser().GetId(), SynapseSDK.GetInstance().GetCurrentUser().GetToken(), new TokenCallback() {
                @Override
                public void onRequestSuccess(Token value) {
                    // save the token in prefs
                    SharedPrefHelper.saveData(NabuAuthenticatorService.this, "RTOKEN", value.refreshToken);
                    SharedPrefHelper.saveData(NabuAuthenticatorService.this, "ATOKEN", value.accessToken);
                    // The access token, refresh token and expiry are stored first, then the client
                    // is authorised with the new refresh token.
                    SharedPrefHelper.saveData(NabuAuthenticatorService.this, "EXPIRY", value.expiry);
                    authorizeThirdParty(value.refreshToken);
                }

                @Override
                public void onRequestFailed(String errorMessage) {
                    sendError(errorMessage);
                }
            });
        } else {
            authorizeThirdParty(refreshToken);
        }
    }

    /**
     * On success, the client id joins TPT_CLIENT_LIST, its token is saved under its own id, its
     * calling package is saved under TPT_CLIENT_APP_ plus the id, and the tokens are returned. On
     * failure, the client is dropped from that list and its token is deleted before the error is
     * returned.
     */
    private void authorizeThirdParty(String refreshToken) {
        AuthorizeProcessor authorizeProcessor = new AuthorizeProcessor(NabuAuthenticatorService.this);
        authorizeProcessor.authorize(this, refreshToken, clientId, scope, new AuthorizeRequestCallback() {
            @Override
            public void onRequestSuccess(Token value) {
                try {
                    Logger.e("authorize client success");
                    Set<String> list = SharedPrefHelper.getStringSetData(NabuAuthenticatorService.this, "TPT_CLIENT_LIST");
                    if (list == null)
                        list = new HashSet<String>();
                    list.add(clientId);
                    SharedPrefHelper.saveData(NabuAuthenticatorService.this, "TPT_CLIENT_LIST", list);
                    SharedPrefHelper.saveData(NabuAuthenticatorService.this, clientId, value.refreshToken);
                    SharedPrefHelper.saveData(NabuAuthenticatorService.this, "TPT_CLIENT_APP_" + clientId, clientApp);
                    sendResponse(MessengerHelper.getHelper().getMessage(), randString, value);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(String errorMessage) {
                Set<String> list = SharedPrefHelper.getStringSetData(NabuAuthenticatorService.this, "TPT_CLIENT_LIST");
                if (list != null)
                    list.remove(clientId);
                SharedPrefHelper.saveData(NabuAuthenticatorService.this, "TPT_CLIENT_LIST", list);
                SharedPrefHelper.deleteData(NabuAuthenticatorService.this, clientId);
                sendError(errorMessage);
            }
        });
    }

    private void sendError(String errorMessage) {
        try {
            // Goes through the String overload, so the client receives a TE_ERROR message that
            // echoes the request's session string.
            sendResponse(MessengerHelper.getHelper().getMessage(), randString, errorMessage);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }


    public class ConvertHanlder extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;
            switch (msgType) {
                case CLIENT_CODE:
                    try {
                        Logger.e("received_client_data");
                        // The request message is kept in MessengerHelper, and both sendResponse
                        // methods later take their Messenger from it.
                        MessengerHelper.getHelper().saveMessage(msg);
                        clientId = msg.getData().getString(CLIENT_ID);
                        scope = msg.getData().getString(REQUEST_SCOPE);
                        randString = msg.getData().getString(RAND_STRING);
                        // The calling app is identified by the package name for the sender's uid,
                        // not by anything in the message, and that name is checked together with
                        // clientId.
                        clientApp = getPackageManager().getNameForUid(msg.sendingUid);
                        if (sdk == null)
                            sdk = SynapseSDK.GetInstance();
                        if (sdk.IsLoggedin()) {
                            // A previously authorised client and app pair skips the consent
                            // screen.
                            boolean isClientAuthorize = Utility.isClientAuthorize(NabuAuthenticatorService.this, clientId, clientApp);
                            if (isClientAuthorize) {
                                authorizeClient();
                            } else {
                                // Asks the user for consent; the activity answers through
                                // onStartCommand with the AUTHORIZE extra.
                                Intent intent = new Intent(NabuAuthenticatorService.this, ActivityAuthorize.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("TPT_CLIENT_FLAG", clientId);
                                startActivity(intent);
                            }
                        } else {
                            // The login screen also receives the caller's package name, along with
                            // the client id.
                            Intent intent = new Intent(NabuAuthenticatorService.this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TPT_CLIENT_FLAG", clientId);
                            intent.putExtra("TPT_CLIENT_APP", clientApp);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    }

    private void sendResponse(Messenger msg, String randString, Token token) throws RemoteException {
        // With no Messenger nothing is sent, and the stored message and the service both stay as
        // they are.
        if (msg != null) {
            try {
                Logger.e("sending to client");
                Message resp = Message.obtain(null, TE);
                Bundle bResp = new Bundle();
                bResp.putString(RAND_STRING, randString);
                bResp.putString(RESP_DATA, token.accessToken);
                bResp.putString(RESP2_DATA, token.refreshToken);
                bResp.putInt(RESP3_DATA, token.expiry);
                // The reply carries the token's own scope, which can differ from the scope that
                // was requested.
                bResp.putString(RESP4_DATA, token.scope);
                resp.setData(bResp);
                if (msg != null)
                    msg.send(resp);
                // Clears the stored request and stops the service only after the send succeeds. A
                // failed send is caught and logged, and both stay in place.
                MessengerHelper.getHelper().removeMessage();
                stopSelf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendResponse(Messenger msg, String randString, String error) throws RemoteException {
        if (msg != null) {
            try {
                Logger.e("sending to client");
                // Same flow as the token reply, but only the session string and the error text go
                // into the bundle.
                Message resp = Message.obtain(null, TE_ERROR);
                Bundle bResp = new Bundle();
                bResp.putString(RAND_STRING, randString);
                bResp.putString(RESP5_DATA, error);
                resp.setData(bResp);
                if (msg != null)
                    msg.send(resp);
                MessengerHelper.getHelper().removeMessage();
                stopSelf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
