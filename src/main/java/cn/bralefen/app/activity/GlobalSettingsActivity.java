/*
 * Global settings screen: builds language, threaded-view and local-storage choices from
 * CoremailApp, the default account and the storage manager, and links to account settings,
 * quiet-time settings and an about page. A sliding menu is attached in onCreate and again in
 * onResume, and the action bar image, the home item and the back key all toggle it. Settings are
 * saved in onPause and before each link that finishes this screen. The save pushes language and
 * threaded view into CoremailApp and then, if any account exists, writes the chosen storage
 * provider for every account and commits.
 */
package cn.bralefen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.bralefen.app.Account;
import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.mail.store.StorageManager;
import cn.bralefen.app.slidingmenu.SlidingMenuHelper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * coremail 全局设置activity
 *
 */
public class GlobalSettingsActivity extends K9PreferenceActivity {
	private static final String PREFERENCE_LANGUAGE = "language";

	private static final String PREFERENCE_LOCAL_STORAGE_PROVIDER = "local_storage_provider";

	private static final String PREFERENCE_REMOTE_SEARCH_FULL_TEXT = "account_remote_search_full_text";

	private static final String PREFERENCE_THREADED_VIEW = "threaded_view";

	private CheckBoxPreference mThreadedView;

	private static final String NOTIFICATION_PREFERENCES = "notification_preferences";

	private static final String PREFERENCE_ACCOUNTSETTING = "account_settings1";

	private static final String ABOUT = "about";

	private ListPreference mLanguage;

	/**
	 * Zero-length array passed to toArray only to fix the element type; toArray then allocates a
	 * CharSequence array of the right size.
	 */
	private static final CharSequence[] EMPTY_CHAR_SEQUENCE_ARRAY = new CharSequence[0];

	private ActionBar mActionBar;

	private Account mAccount;

	public static void actionSettings(Context context) {
		Intent i = new Intent(context, GlobalSettingsActivity.class);
		context.startActivity(i);
	}
	
	private ListPreference mLocalStorageProvider;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preferences.getPreferences(getApplicationContext());
		// The default account supplies the storage provider shown as selected below and is handed
		// to the quiet-time screen.
		mAccount = Preferences.getPreferences(this).getDefaultAccount();
		
		addPreferencesFromResource(R.xml.global_settings_preferences);
		
		mActionBar = getSupportActionBar();
		initializeActionBar();
		
		// 账号设置
		findPreference(PREFERENCE_ACCOUNTSETTING)
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Stores the current choices, then replaces this screen with the account
						// list.
						saveSettings();
						Accounts.listAccounts(GlobalSettingsActivity.this, false);
						GlobalSettingsActivity.this.finish();
						return true;
					}
				});

		// 选择语言
		this.mLanguage = (ListPreference) this.findPreference(PREFERENCE_LANGUAGE);
		// Copies into ArrayLists because Arrays.asList returns a fixed-size list, which would
		// reject the remove calls in the loop below.
		List<CharSequence> languageEntries = new ArrayList<CharSequence>(Arrays.asList(this.mLanguage.getEntries()));
		List<CharSequence> languageEntryValues = new ArrayList<CharSequence>(Arrays.asList(this.mLanguage.getEntryValues()));
		String languages[] = getResources().getStringArray(R.array.supported_languages);
		HashSet<String> languageSet = new HashSet<String>(Arrays.asList(languages));
		// Walks backwards so that removing index i never shifts an index still to be checked; e.g.
		// values [en, xx, de] with supported {en, de}: i=2 keeps de, i=1 removes xx, i=0 keeps en,
		// and the entry and value lists stay aligned.
		for (int i = languageEntries.size() - 1; i > -1; i--) {
		    if (!languageSet.contains(languageEntryValues.get(i))) {
		        languageEntries.remove(i);
		        languageEntryValues.remove(i);
		    }
		}
		initListPreference(mLanguage, CoremailApp.getK9Language(),
		        languageEntries.toArray(EMPTY_CHAR_SEQUENCE_ARRAY),
		        languageEntryValues.toArray(EMPTY_CHAR_SEQUENCE_ARRAY));
		mLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Saves, then starts a new instance of this screen and finishes the old one, so
                // the screen is built again after a language choice; returning true lets the
                // ListPreference keep the new value.
                saveSettings();
                Intent intent = new Intent(GlobalSettingsActivity.this, GlobalSettingsActivity.class);
                startActivity(intent);
                GlobalSettingsActivity.this.finish();
                return true;
            }
        });

		// 会话列表 布局修改
		mThreadedView = (CheckBoxPreference) findPreference(PREFERENCE_THREADED_VIEW);
		mThreadedView.setChecked(
				(CoremailApp.isThreadedViewEnabled())
				);
		
		//消息免打扰
		findPreference(NOTIFICATION_PREFERENCES)
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens the quiet-time screen without finishing this one, so back returns
						// here.
						DisturbSettingActivity.actionSettings(GlobalSettingsActivity.this, mAccount);
						return true;
					}
				});

		//本地存储
        mLocalStorageProvider = (ListPreference) findPreference(PREFERENCE_LOCAL_STORAGE_PROVIDER);
        // Map from provider id to display label.
        final Map<String,String> providers = StorageManager.getInstance(CoremailApp.getApp()).getAvailableProviders();
        int i = 0;
        String providerLabels[] = new String[providers.size()];
        String providerIds[] = new String[providers.size()];
        // Ids and labels are filled in the same pass with one counter, so index i of both arrays
        // names the same provider whatever order the map iterates in.
        for (Map.Entry<String,String> provider : providers.entrySet()) {
            providerIds[i] = provider.getKey();
            providerLabels[i] = provider.getValue();
            i++;
        }
        mLocalStorageProvider.setEntryValues(providerIds);
        mLocalStorageProvider.setEntries(providerLabels);
        // Preselects the default account's provider and shows its label; an id absent from the map
        // gives a null summary.
        mLocalStorageProvider.setValue(mAccount.getLocalStorageProviderId());

        mLocalStorageProvider.setSummary(providers.get(mAccount.getLocalStorageProviderId()));
        mLocalStorageProvider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Looks up the label for the newly picked id; returning true lets the preference
                // record the id, which saveGlobalSettings later reads for every account.
                mLocalStorageProvider.setSummary(providers.get(newValue));
                return true;
            }

        });

		//关于我们 
        findPreference(ABOUT)
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						saveSettings();
						Intent intent = new Intent(GlobalSettingsActivity.this, CopyRightActivity.class);
						startActivity(intent);
						GlobalSettingsActivity.this.finish();
						return true;
					}
				});

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);  
        getSupportActionBar().setDisplayShowHomeEnabled(false);
		initSlidingMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Attaches the sliding menu again on each resume, so slidingMenu holds whatever the helper
        // last returned.
        this.initSlidingMenu(); 
	}
	
	private ImageView mToggleSlidingMenu;
	private SlidingMenu slidingMenu;

    private void initSlidingMenu() {
        this.slidingMenu = SlidingMenuHelper.attachSlidingMenu(this, null);
    }
	  
    private void initializeActionBar() {
	    mActionBar.setCustomView(R.layout.actionbar_global_setting);

	    mActionBar.setDisplayShowHomeEnabled(false);
	    mActionBar.setDisplayShowCustomEnabled(true);
	    // The custom view's image toggles the menu and does nothing while no menu is attached.
	    mToggleSlidingMenu = (ImageView) mActionBar.getCustomView().findViewById(R.id.toggle_sliding_menu);
	    mToggleSlidingMenu.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        if (slidingMenu != null) { slidingMenu.toggle(); }
	      }
	    });
	  }
	
    
    @Override
    public boolean onOptionsItemSelected(
        MenuItem item) {

        // Only the home item acts, but true is returned for every item, so none reaches the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                slidingMenu.toggle();
                break; 
        }

        return true;
    }


    /**
     * 保存设置
     */
    private void saveSettings() {
		saveGlobalSettings();
	}

    
	/*
	* Call on result from other activities.
	*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }
	

	@Override
	protected void onPause() {
		//保存全局设置项
		saveSettings();
		super.onPause();
	}
 
	/**
	 * Maps a theme to its stored name; LIGHT and any unmatched value give "light".
	 */
	private static String themeIdToName(CoremailApp.Theme themeId) {
		String name;
		switch (themeId) {
		case DARK:
			name = "dark";
			break;
		case USE_GLOBAL:
			name = "global";
			break;
		case LIGHT:
		default:
			name = "light";
			break;
		}
		return name;
	}

	/**
	 * Inverse of themeIdToName: any name other than "dark" or "global", null included, yields
	 * LIGHT, so the round trip returns the same theme for all three themes.
	 */
	private static CoremailApp.Theme themeNameToId(String name) {
		CoremailApp.Theme themeId;
		if (TextUtils.equals(name, "dark")) {
			themeId = CoremailApp.Theme.DARK;
		} else if (TextUtils.equals(name, "global")) {
			themeId = CoremailApp.Theme.USE_GLOBAL;
		} else {
			themeId = CoremailApp.Theme.LIGHT;
		}
		return themeId;
	}
    
	/**
	 * Save coremail global settings.
	 */
	private void saveGlobalSettings()
	{
        SharedPreferences preferences = Preferences.getPreferences(this).getPreferences();
        
        // 增加新语言选项
        CoremailApp.setK9Language(mLanguage.getValue());

        // 增加会话列表布局修改选项
        CoremailApp.setThreadedViewEnabled(mThreadedView.isChecked());

		SharedPreferences.Editor editor = preferences.edit();
		// 保存新添加的配置项
		CoremailApp.save(editor);
		
        Account accounts[] = Preferences.getPreferences(CoremailApp.getApp()).getAccounts();
        // With no account nothing is committed; otherwise every account gets the same provider id,
        // both under the key "<uuid>.localStorageProvider" in the editor and on the Account
        // object, and the app-level id is set to match before the single commit.
        if(accounts != null && accounts.length != 0)
        {
            for (Account acc : accounts) {
                editor.putString(acc.getUuid() + ".localStorageProvider", mLocalStorageProvider.getValue());
                acc.setLocalStorageProviderId(mLocalStorageProvider.getValue());
            }
            ((CoremailApp)CoremailApp.getApp()).setLocalStorageProviderId(mLocalStorageProvider.getValue());
            editor.commit();
        }
	}
    
    /**
     * Time of the last back press that showed the exit hint; 0 means none yet, so the first such
     * press always shows the hint.
     */
    private long exitTime = 0;
    
	@Override
	public void onBackPressed() {
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			// Double-press exit while the menu is open: a press more than 3000 ms after the last
			// hint shows the hint again and restarts the window; e.g. hint at t=10000, next press
			// at t=11500 gives 1500, which is not above 3000, so System.exit(0) ends the process.
			if ((System.currentTimeMillis() - exitTime) > 3000) {
				Toast.makeText(getApplicationContext(), getString(R.string.press_to_exit),Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
		} else if(slidingMenu != null && !slidingMenu.isMenuShowing()) {
			// With the menu closed, back opens it instead of leaving the screen.
			slidingMenu.toggle(true);
		} else {
			// Only when no sliding menu is attached does back fall through to the default
			// behaviour.
			super.onBackPressed();
		}
	}

}
