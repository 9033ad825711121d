/*
 * Shows a preference screen that links an account to its incoming, outgoing, push-mail and
 * address-book server screens. onCreate loads the account named by the UUID extra, sets up a
 * custom action bar with a back button, and attaches a click listener to each of the four
 * preference keys that opens the matching screen for the same account. Whenever this screen is
 * paused, including when one of those screens is opened over it, the account is saved and the
 * check-mail service is set up again.
 */
package cn.bralefen.app.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.K9PreferenceActivity;
import cn.bralefen.app.service.CheckMailFacadeFactory;

import com.actionbarsherlock.app.ActionBar;

public class MailServerSettingsActivity extends K9PreferenceActivity {
	/**
	 * These keys must match the preference keys in R.xml.mail_server_settings; findPreference
	 * returns null for a key that is missing.
	 */
	private static final String PREFERENCE_INCOMING = "incoming";
	private static final String PREFERENCE_OUTGOING = "outgoing";
	private static final String PREFERENCE_PUSHMAIL = "pushmail";
	private static final String PREFERENCE_GALMAIL = "gal";
	private static final String EXTRA_ACCOUNT = "account";

	private Account mAccount;
	private ActionBar mActionBar;
	private TextView mActionBarTitle;

	public static void actionSettings(Context context, Account account) {
		Intent i = new Intent(context, MailServerSettingsActivity.class);
		i.putExtra(EXTRA_ACCOUNT, account.getUuid());
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
		mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
		mActionBar = getSupportActionBar();
		initializeActionBar();

		// The preferences must be loaded from the XML before findPreference can see them.
		addPreferencesFromResource(R.xml.mail_server_settings);
		findPreference(PREFERENCE_INCOMING)
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								onIncomingSettings();
								return true;
							}
						});
		findPreference(PREFERENCE_OUTGOING)
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								onOutgoingSettings();
								return true;
							}
						});
		findPreference(PREFERENCE_PUSHMAIL)
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								onPushmailSettings();
								return true;
							}
						});
		findPreference(PREFERENCE_GALMAIL)
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								onGalServerSettings();
								return true;
							}
						});
	}

	private void initializeActionBar() {
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setCustomView(R.layout.actionbar_preference_title);
		final View customView = mActionBar.getCustomView();

		mActionBarTitle = (TextView) customView.findViewById(R.id.actionbar_preference_title);
		mActionBarTitle.setText(getString(R.string.server_setting));

		ImageView backView = (ImageView) customView.findViewById(R.id.actionbar_preference_back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Saving the account and then setting up the check-mail service again lets the service use the
	 * server settings just stored.
	 */
	private void saveSettings() {
		mAccount.save(Preferences.getPreferences(this));
		CheckMailFacadeFactory.getCheckMailFacade().setupCheckMailService(this);
	}

	@Override
	protected void onPause() {
		// Saving here runs again each time a sub-screen is opened and when the user leaves this
		// screen.
		saveSettings();
		super.onPause();
	}

	private void onIncomingSettings() {
		AccountSetupIncoming.actionEditIncomingSettings(this, mAccount);
	}

	private void onOutgoingSettings() {
		AccountSetupOutgoing.actionEditOutgoingSettings(this, mAccount);
	}

	private void onPushmailSettings() {
		PushmailServerSettingActivity.actionEditPushmailSettings(this, mAccount);
	}

	private void onGalServerSettings() {
		GalServerSettingActivity.actionEditGalSettings(this, mAccount);
	}
}
