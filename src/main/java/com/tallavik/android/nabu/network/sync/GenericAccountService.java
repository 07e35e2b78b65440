/*
 * Lets the account framework bind to a stub authenticator: onCreate builds it and onBind returns
 * its binder, so the sync adapters have an account to run under. GetAccount builds that fixed
 * account from ACCOUNT_NAME and ACCOUNT_TYPE; each call returns a new object, but Account equality
 * is by name and type, so all of them name the same account. The authenticator offers no
 * credential operations.
 */
package com.tallavik.android.nabu.network.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * The account the fitness and sleep sync adapters run under. It holds no credentials:
 * its authenticator only lets the framework see the account type.
 */
public class GenericAccountService extends Service {
    private static final String TAG = "GenericAccountService";
    public static final String ACCOUNT_TYPE = "com.tallavik.android.nabu.account";
    public static final String ACCOUNT_NAME = "Nabu";
    /**
     * Set in onCreate, which runs before any onBind.
     */
    private Authenticator mAuthenticator;

    public static Account GetAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Service created");
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The framework talks to the authenticator through this binder, not to the service itself.
        return mAuthenticator.getIBinder();
    }

    /**
     * addAccount and confirmCredentials return null without doing anything; every other operation
     * throws UnsupportedOperationException.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
