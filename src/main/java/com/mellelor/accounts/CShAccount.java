package com.mellelor.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellelor.App;

/** The app's account type and its authenticator (bound through {@link CShAccountService}). */
public class CShAccount extends AbstractAccountAuthenticator {

    public static final String accountType = "com.mellelor.account";

    private final Context context;

    public CShAccount(Context context) {
        super(context);
        this.context = context;
    }

    /** A new account is made by signing in on the login screen. */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String type, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent().setClassName(context, "com.mellelor.activity.ActStartAnim")
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /** The token the server gave at the last sign-in. */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, App.getString("token"));
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
