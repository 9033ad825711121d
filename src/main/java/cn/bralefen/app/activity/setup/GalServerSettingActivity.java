/*
 * Lets the user edit the host, port and SSL choice of an account's address-book server and applies
 * them to its GAL, DAV well-known, CalDAV and CardDAV URIs. onCreate parses the stored GAL URI to
 * fill the fields, with the port defaulting to 443 for https and 80 otherwise, and ticks the SSL
 * box for https. While the host field holds an invalid domain, the back button is dimmed and does
 * nothing. On every pause, saveSettings rebuilds each stored URI with the new scheme, host and
 * port, keeping its user info, path, query and fragment. The new values are set on the account
 * object; this class never calls save on it.
 */
package cn.bralefen.app.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.K9Activity;
import cn.bralefen.app.helper.Utility;

import com.actionbarsherlock.app.ActionBar;

import java.net.URI;
import java.net.URISyntaxException;

public class GalServerSettingActivity extends K9Activity{
      private static final String EXTRA_ACCOUNT = "account";
      private Account mAccount;
      private ActionBar mActionBar;
      private TextView mActionBarTitle;
      private ImageView mBackView;
      private EditText mGalServer;
      private EditText mGalServerPort;
      private CheckBox mUseSSLCheckbox;
      /**
       * Parsed GAL URI from onCreate; stays null if parsing failed, which makes saveSettings a
       * no-op.
       */
      private URI galUri;
      
      public static void actionEditGalSettings(Context context, Account account) {
          context.startActivity(intentActionEditGalSettings(context, account));
      }

      /**
       * Get the intent needed (with the appropriate action) to bring up
       * this Activity for editing settings
       *
       * @param context From which context to use.
       * @param account Account to be edited.
       * @return Intent for the requested action.
       */
      public static Intent intentActionEditGalSettings(Context context, Account account) {
          Intent i = new Intent(context, GalServerSettingActivity.class);
          i.setAction(Intent.ACTION_EDIT);
          // Only the account's UUID travels in the intent; onCreate looks the account up again
          // from Preferences.
          i.putExtra(EXTRA_ACCOUNT, account.getUuid());
          return i;
      }
      
      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.account_setup_galserver);
          String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
          mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
          mActionBar = getSupportActionBar();
          // The action bar must be set up before the text watcher exists, because the watcher
          // changes mBackView.
          initializeActionBar();
          String galServer = "";
          String galServerPort = "";
          try {
          	galUri = new URI(mAccount.getGalUri());
          	galServer = galUri.getHost();
          	// A URI with no explicit port reports -1, so the field falls back to the scheme
          	// default.
          	if(galUri.getPort() > -1){
          		galServerPort = String.valueOf(galUri.getPort());
          	}else{
          		if(galUri.getScheme() != null && "https".equals(galUri.getScheme().toLowerCase())){
          			galServerPort = "443";
          		}else{
          			galServerPort = "80";
          		}
          	}
          	mGalServer = (EditText)findViewById(R.id.account_server);
          	// The text is set before the watcher is added, so filling the field does not run the
          	// validity check; the back button starts enabled.
          	mGalServer.setText(galServer);
          	mGalServer.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					boolean validPass = Utility.domainFieldValid(mGalServer);
					enableBack(validPass);
				}
          		
			});
          	mGalServerPort = (EditText)findViewById(R.id.account_port);
          	mGalServerPort.setText(galServerPort);
          	mUseSSLCheckbox = (CheckBox)findViewById(R.id.use_ssl);
          	if(galUri.getScheme() != null && "https".equals(galUri.getScheme().toLowerCase())){
          		mUseSSLCheckbox.setChecked(true);
          	}
          } catch (URISyntaxException e) {
          	Log.e("Coremail","URISyntaxException in GalmailSettings::onCreate ", e); 
          } catch (Exception e) {
          	Log.e("Coremail","Exception in GalmailSettings::onCreate ", e); 
		  }
      }
      
      /**
       * Dims the back button to half alpha and swaps in a no-op listener while the host is
       * invalid, which keeps the user on this screen until the domain passes
       * Utility.domainFieldValid.
       */
      private void enableBack(boolean validPass) {
  		if (validPass) {
  			mBackView.setImageAlpha(255);
  			mBackView.setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					onBackPressed();
  				}
  			});
  		} else {
  			mBackView.setImageAlpha(128);
  			mBackView.setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View v) {} // do nothing
  			});
  		}
  	  }
     
      /**
       * 初始化ActionBar布局
       * 
       */
  	private void initializeActionBar() {
  		mActionBar.setDisplayShowCustomEnabled(true);
  		mActionBar.setDisplayShowHomeEnabled(false);
  		mActionBar.setCustomView(R.layout.actionbar_preference_title);
  		final View customView = mActionBar.getCustomView();

  		mActionBarTitle = (TextView) customView.findViewById(R.id.actionbar_preference_title);
  		mActionBarTitle.setText(getString(R.string.account_settings_gal_label));

  		mBackView = (ImageView) customView.findViewById(R.id.actionbar_preference_back);
  		mBackView.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				onBackPressed();
  			}
  		});
  	}

	@Override
	protected void  onPause(){
		saveSettings();
		super.onPause();
	}
	
	private void saveSettings(){
		// Without an address-book URI read at start there are no fields to save from.
		if(galUri == null) return;
		String newServer = mGalServer.getText().toString();
		String port = mGalServerPort.getText().toString();
		boolean useSSLChecked = mUseSSLCheckbox.isChecked();
		if(port.length() <= 0){
			if(useSSLChecked){
				port = "443";
			}else{
				port = "80";
			}
		}
		// An empty port field becomes 443 or 80 according to the SSL box before it is parsed.
		int newPort = Integer.parseInt(port);
		try {
			mAccount.setGalUri(getNewUri(useSSLChecked, galUri, newServer, newPort));
			// The DAV URIs are rewritten only when the account already has them, so unset ones
			// stay null.
			if(mAccount.getDavWellKnownUri() != null)
				mAccount.setDavWellKnownUri(getNewUri(useSSLChecked, new URI(mAccount.getDavWellKnownUri()), newServer, newPort));
			if(mAccount.getCaldavUri() != null)
				mAccount.setCaldavUri(getNewUri(useSSLChecked, new URI(mAccount.getCaldavUri()), newServer, newPort));
			if(mAccount.getCarddavUri() != null)
				mAccount.setCarddavUri(getNewUri(useSSLChecked, new URI(mAccount.getCarddavUri()), newServer, newPort));
			// Shown after the account fields are updated; a malformed stored URI stops the
			// remaining updates and shows the failure toast instead.
			Toast.makeText(this, R.string.save_success, Toast.LENGTH_LONG).show();
		} catch (URISyntaxException e) {
			Toast.makeText(this, R.string.save_fail, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	private String getNewUri(boolean useSSLChecked, URI oldUri, String newServer, int newPort) throws URISyntaxException {
		return new URI(useSSLChecked ? "https" : "http",oldUri.getUserInfo(), newServer, newPort, oldUri.getPath(), oldUri.getQuery(), oldUri.getFragment()).toString();
	}
}
