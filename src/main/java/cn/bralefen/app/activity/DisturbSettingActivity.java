/*
 * Shows the quiet-time (do-not-disturb) settings screen: on creation it fills an enable checkbox
 * and the start and end time pickers from the values held by CoremailApp, and keeps each picker's
 * summary showing its chosen time. Changing a control writes nothing at once. Each time the screen
 * pauses, saveSettings copies the three controls back into CoremailApp and commits them to shared
 * preferences.
 */
package cn.bralefen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bralefen.app.Account;
import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.preferences.TimePickerPreference;

import com.actionbarsherlock.app.ActionBar;

/**
 * coremail 消息免打扰设置
 */
public class DisturbSettingActivity extends K9PreferenceActivity {

	private TimePickerPreference mQuietTimeStarts;
	private TimePickerPreference mQuietTimeEnds;
	private CheckBoxPreference mQuietTimeEnabled;

	private static final String PREFERENCE_QUIET_TIME_STARTS = "quiet_time_starts";
	private static final String PREFERENCE_QUIET_TIME_ENDS = "quiet_time_ends";
	private static final String PREFERENCE_QUIET_TIME_ENABLED = "quiet_time_enabled";
	
    private static final String MAIN = "main";

	private ActionBar mActionBar;

	private TextView mActionBarTitle;
	
    /**
     * Starts this screen through an explicit intent built on the given context.
     */
    public static void actionSettings(Context context, Account account) {
        Intent i = new Intent(context, DisturbSettingActivity.class);
        context.startActivity(i);
    }
    
    /**
     * Replaces the standard action bar header with a custom layout that holds a title and a back
     * image; tapping the image takes the same path as the hardware back key, so it also ends in
     * onPause and a save.
     */
    private void initializeActionBar() {
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setCustomView(R.layout.actionbar_preference_title);
        final View customView = mActionBar.getCustomView();
        mActionBarTitle = (TextView) customView.findViewById(R.id.actionbar_preference_title);
        mActionBarTitle.setText(getString(R.string.disturb_setting));

        ImageView backView = (ImageView) customView.findViewById(R.id.actionbar_preference_back);
        backView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 onBackPressed();
			}
        	
        });
    }
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated from XML before the findPreference calls below, which
		// return null for keys not yet added.
		addPreferencesFromResource(R.xml.disturb_setting);
		
		mActionBar = getSupportActionBar();
		initializeActionBar();
        
		//勿打扰预设置-start
        mQuietTimeEnabled = (CheckBoxPreference) findPreference(PREFERENCE_QUIET_TIME_ENABLED);
        mQuietTimeEnabled.setChecked(
        		(CoremailApp.getQuietTimeEnabled())
        );
        
        mQuietTimeStarts = (TimePickerPreference) findPreference(PREFERENCE_QUIET_TIME_STARTS);
        // The stored start time serves both as the picker's default and as its visible summary
        // until the user picks another time.
        mQuietTimeStarts.setDefaultValue(CoremailApp.getQuietTimeStarts());
        mQuietTimeStarts.setSummary(CoremailApp.getQuietTimeStarts());
        mQuietTimeStarts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String time = (String)newValue;
				mQuietTimeStarts.setSummary(time);
				// Returning false tells the framework not to store the new value itself; this
				// listener only refreshes the summary, and storing is left to saveDisturbSettings
				// on pause.
				return false;
			}
        	
        });
        
        mQuietTimeEnds = (TimePickerPreference) findPreference(PREFERENCE_QUIET_TIME_ENDS);
        mQuietTimeEnds.setSummary(CoremailApp.getQuietTimeEnds());
        mQuietTimeEnds.setDefaultValue(CoremailApp.getQuietTimeEnds());
        mQuietTimeEnds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String time = (String)newValue;
				mQuietTimeEnds.setSummary(time);
				return false;
			}
        	
        });
		//勿打扰预设置-end

	}

	/**
	 * Save settings.
	 * 保存勿打扰设置
	 */
	private void saveSettings() {
		saveDisturbSettings();
	}

    @Override
    protected void onPause() 
    {
    	// Saving on every pause means that leaving by the back key, the home key or the action bar
    	// image all store the current choices.
    	saveSettings();
    	super.onPause();
    }
	
	/**
	 * Save quiet time settings.
	 */
	private void saveDisturbSettings()
	{
		SharedPreferences preferences = Preferences.getPreferences(this).getPreferences();
		
		// The three values are handed to CoremailApp before CoremailApp.save fills the editor
		// below.
		CoremailApp.setQuietTimeEnabled(mQuietTimeEnabled.isChecked());
		CoremailApp.setQuietTimeStarts(mQuietTimeStarts.getTime());
		CoremailApp.setQuietTimeEnds(mQuietTimeEnds.getTime());
		
		SharedPreferences.Editor editor = preferences.edit();
		
		// 保存新添加的配置项
		CoremailApp.save(editor);
		
        Account accounts[] = Preferences.getPreferences(CoremailApp.getApp()).getAccounts();
        // The editor is committed only when at least one account exists; with none, CoremailApp
        // holds the new values in memory but the edit is dropped without being written.
        if(accounts != null && accounts.length != 0)
        {
        	editor.commit();
        }
	}

}
