package cn.bralefen.app.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.K9Activity;

import com.actionbarsherlock.app.ActionBar;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Edits the account's incoming (IMAP) server: host, port, SSL, user, password and how often mail
 * is checked. Like the address-book server screen, it leaves the account to be saved by the
 * server settings screen it returns to.
 */
public class AccountSetupIncoming extends K9Activity {
    private static final String EXTRA_ACCOUNT = "account";

    protected Account mAccount;
    private EditText mServerView;
    private EditText mPortView;
    private CheckBox mSslView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private EditText mIntervalView;
    private String mAuthType = "PLAIN";

    public static void actionEditIncomingSettings(Context context, Account account) {
        context.startActivity(editIntent(context, AccountSetupIncoming.class, account));
    }

    static Intent editIntent(Context context, Class<?> screen, Account account) {
        Intent i = new Intent(context, screen);
        i.setAction(Intent.ACTION_EDIT);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        return i;
    }

    /** The server screens' action bar: their title and a back button. */
    static void initializeActionBar(final K9Activity screen, int title) {
        ActionBar actionBar = screen.getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_preference_title);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_preference_title)).setText(title);
        actionBar.getCustomView().findViewById(R.id.actionbar_preference_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        screen.onBackPressed();
                    }
                });
    }

    protected String getUri() {
        return mAccount.getStoreUri();
    }

    protected void setUri(String uri) {
        mAccount.setStoreUri(uri);
    }

    protected String getProtocol() {
        return "imap";
    }

    protected int getDefaultPort(boolean ssl) {
        return ssl ? 993 : 143;
    }

    protected int getTitleResource() {
        return R.string.server_incoming;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_incoming);
        mAccount = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        initializeActionBar(this, getTitleResource());
        mServerView = (EditText) findViewById(R.id.account_server);
        mPortView = (EditText) findViewById(R.id.account_port);
        mSslView = (CheckBox) findViewById(R.id.use_ssl);
        mUsernameView = (EditText) findViewById(R.id.account_username);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mIntervalView = (EditText) findViewById(R.id.account_check_interval);
        if (getProtocol().equals("imap")) {
            mIntervalView.setText(String.valueOf(mAccount.getAutomaticCheckIntervalMinutes()));
        } else {
            mIntervalView.setVisibility(View.GONE);
        }
        try {
            if (getUri() != null) {
                URI uri = new URI(getUri());
                boolean ssl = uri.getScheme().contains("+ssl");
                mServerView.setText(uri.getHost());
                mPortView.setText(String.valueOf(uri.getPort() != -1 ? uri.getPort() : getDefaultPort(ssl)));
                mSslView.setChecked(ssl);
                if (uri.getRawUserInfo() != null) {
                    String[] parts = uri.getRawUserInfo().split(":");
                    mAuthType = parts[0];
                    mUsernameView.setText(URLDecoder.decode(parts[1], "UTF-8"));
                    mPasswordView.setText(parts.length > 2 ? URLDecoder.decode(parts[2], "UTF-8") : "");
                }
            }
        } catch (Exception e) {
            Log.e("Coremail", "Could not read the " + getProtocol() + " settings", e);
        }
    }

    @Override
    protected void onPause() {
        saveSettings();
        super.onPause();
    }

    private void saveSettings() {
        boolean ssl = mSslView.isChecked();
        String port = mPortView.getText().toString().trim();
        try {
            setUri(getProtocol() + (ssl ? "+ssl+" : "") + "://" + mAuthType + ":"
                    + URLEncoder.encode(mUsernameView.getText().toString(), "UTF-8") + ":"
                    + URLEncoder.encode(mPasswordView.getText().toString(), "UTF-8") + "@"
                    + mServerView.getText().toString().trim() + ":"
                    + (port.length() > 0 ? Integer.parseInt(port) : getDefaultPort(ssl)));
            if (mIntervalView.getVisibility() == View.VISIBLE) {
                String interval = mIntervalView.getText().toString().trim();
                mAccount.setAutomaticCheckIntervalMinutes(interval.length() > 0 ? Integer.parseInt(interval) : 0);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.save_fail, Toast.LENGTH_LONG).show();
        }
    }
}
