package cn.bralefen.app.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.K9Activity;
import cn.bralefen.app.activity.MessageList;
import cn.bralefen.app.mail.ConnectionSecurity;
import cn.bralefen.app.mail.ServerSettings;
import cn.bralefen.app.mail.store.ImapStore;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Account setup: email, password and the Coremail site. The site is looked up for the user; the
 * account gets the mail, address-book, push and DAV addresses of the site found, is saved (which
 * makes its system account) and its mail opens.
 */
public class AccountSetupBasics extends K9Activity {
    private static final int PUSH_PORT = 6220;

    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mSiteView;

    public static void actionNewAccount(Context context) {
        context.startActivity(new Intent(context, AccountSetupBasics.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_basics);
        mEmailView = (EditText) findViewById(R.id.account_email);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mSiteView = (EditText) findViewById(R.id.account_site);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
    }

    private void onNext() {
        final String email = mEmailView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();
        String site = mSiteView.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, R.string.account_setup_invalid_email, Toast.LENGTH_LONG).show();
            return;
        }
        if (site.length() == 0) {
            site = email.substring(email.indexOf('@') + 1);
        }
        final String siteUrl = site.contains("://") ? site : "http://" + site;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object found = new DomainLookuper(email).lookupGAL(siteUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found instanceof URI) {
                            createAccount(email, password, (URI) found);
                        } else {
                            Toast.makeText(AccountSetupBasics.this, Boolean.FALSE.equals(found)
                                    ? R.string.account_setup_site_not_usable : R.string.account_setup_site_not_found,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void createAccount(String email, String password, URI site) {
        boolean secure = "https".equalsIgnoreCase(site.getScheme());
        int port = site.getPort() != -1 ? site.getPort() : (secure ? 443 : 80);
        String host = site.getHost();
        String userInfo = "PLAIN:" + encode(email) + ":" + encode(password);
        Preferences preferences = Preferences.getPreferences(this);
        Account account = preferences.newAccount();
        account.setEmail(email);
        account.setStoreUri(ImapStore.createUri(new ServerSettings("IMAP", host, secure ? 993 : 143,
                secure ? ConnectionSecurity.SSL_TLS_REQUIRED : ConnectionSecurity.NONE, "PLAIN", email, password)));
        account.setTransportUri("smtp" + (secure ? "+ssl+" : "") + "://" + userInfo + "@" + host + ":"
                + (secure ? 465 : 25));
        account.setGalUri(site.getScheme() + "://" + userInfo + "@" + host + ":" + port + "/");
        account.setPushMailUri("tcp://" + userInfo + "@" + host + ":" + PUSH_PORT + "/");
        account.setDavWellKnownUri(site.getScheme() + "://" + host + ":" + port + "/.well-known/caldav");
        account.setContactSynchronized(true);
        account.setCalendarSynchronized(true);
        account.save(preferences);
        MessageList.openAccount(this, account);
        finish();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
