/*
 * Answers the system AccountManager for this app's account type. Adding an account returns an
 * Intent, and the system opens the app's setup screen with it. Editing properties and issuing auth
 * tokens throw. Credential calls return null, and feature queries always report that the account
 * lacks the features.
 */
package cn.bralefen.app.dav;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.bralefen.app.activity.setup.AccountSetupBasics;

/**
 * The authenticator of this app's system accounts. They are made by the app itself when an
 * account is set up; adding one from the system settings opens the app's account setup.
 */
public class CoremailAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;

    public CoremailAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        // The Bundle holds no account. It holds the Intent under KEY_INTENT, and AccountManager
        // starts that activity, so the setup screen creates the account.
        result.putParcelable(AccountManager.KEY_INTENT, new Intent(mContext, AccountSetupBasics.class));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Throws for every caller, because this authenticator has no properties screen.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // Throws for every caller, because the authenticator never stores or issues tokens.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // The answer is false for any list of features, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
