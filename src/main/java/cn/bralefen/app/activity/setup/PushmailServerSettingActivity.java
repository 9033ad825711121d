package cn.bralefen.app.activity.setup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.K9Activity;

import java.net.URI;

/**
 * Edits the host and port of the account's push-mail server, keeping the rest of its URI.
 */
public class PushmailServerSettingActivity extends K9Activity {
    private static final String EXTRA_ACCOUNT = "account";

    private Account mAccount;
    private EditText mServerView;
    private EditText mPortView;
    private URI mPushUri;

    public static void actionEditPushmailSettings(Context context, Account account) {
        context.startActivity(AccountSetupIncoming.editIntent(context, PushmailServerSettingActivity.class, account));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_galserver);
        mAccount = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        AccountSetupIncoming.initializeActionBar(this, R.string.server_pushmail);
        findViewById(R.id.use_ssl).setVisibility(View.GONE);
        mServerView = (EditText) findViewById(R.id.account_server);
        mPortView = (EditText) findViewById(R.id.account_port);
        try {
            mPushUri = new URI(mAccount.getPushMailUri());
            mServerView.setText(mPushUri.getHost());
            mPortView.setText(String.valueOf(mPushUri.getPort()));
        } catch (Exception e) {
            Log.e("Coremail", "Could not read the push mail settings", e);
        }
    }

    @Override
    protected void onPause() {
        if (mPushUri != null) {
            try {
                mAccount.setPushMailUri(new URI(mPushUri.getScheme(), mPushUri.getUserInfo(),
                        mServerView.getText().toString().trim(),
                        Integer.parseInt(mPortView.getText().toString().trim()), mPushUri.getPath(),
                        mPushUri.getQuery(), mPushUri.getFragment()).toString());
            } catch (Exception e) {
                Toast.makeText(this, R.string.save_fail, Toast.LENGTH_LONG).show();
            }
        }
        super.onPause();
    }
}
