/*
 * Lists the e-mail addresses of all accounts and rebuilds the list on every resume, so returning
 * from setup or settings shows the changes. mAccounts holds the same order as the adapter, so list
 * and context-menu positions index it directly. A tap opens that account's messages. A long press
 * offers its server settings or its removal, and the action bar adds an account. Back toggles the
 * sliding menu when one is attached, otherwise it goes to the global settings.
 */
package cn.bralefen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.setup.AccountSetupBasics;
import cn.bralefen.app.activity.setup.MailServerSettingsActivity;
import cn.bralefen.app.slidingmenu.SlidingMenuHelper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The account list: opens an account's mail, its server settings, adds and removes accounts.
 * Opened from the sliding menu it carries the menu; opened from the settings its back button
 * returns there.
 */
public class Accounts extends K9ListActivity {
    /**
     * Intent extra read once in onCreate; when it is absent, no sliding menu is attached.
     */
    private static final String EXTRA_SLIDING_MENU = "slidingMenu";
    private static final int MENU_SERVER_SETTINGS = 1;
    private static final int MENU_REMOVE = 2;
    private static final int MENU_ADD = 3;

    private SlidingMenu mSlidingMenu;
    private Account[] mAccounts;

    public static void listAccounts(Context context, boolean withSlidingMenu) {
        Intent intent = new Intent(context, Accounts.class);
        intent.putExtra(EXTRA_SLIDING_MENU, withSlidingMenu);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets a long press on a row open the context menu built below.
        registerForContextMenu(getListView());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_preference_title);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_preference_title))
                .setText(R.string.settings_account);
        actionBar.getCustomView().findViewById(R.id.actionbar_preference_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        if (getIntent().getBooleanExtra(EXTRA_SLIDING_MENU, false)) {
            mSlidingMenu = SlidingMenuHelper.attachSlidingMenu(this, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // The array and the adapter are always replaced together, so positions keep matching rows.
        mAccounts = Preferences.getPreferences(this).getAccounts();
        String[] emails = new String[mAccounts.length];
        for (int i = 0; i < mAccounts.length; i++) {
            emails[i] = mAccounts[i].getEmail();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, emails));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MessageList.openAccount(this, mAccounts[position]);
        // Finishing means back from the message list does not return to this screen.
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(mAccounts[((AdapterContextMenuInfo) menuInfo).position].getEmail());
        menu.add(0, MENU_SERVER_SETTINGS, 0, R.string.server_setting);
        menu.add(0, MENU_REMOVE, 0, R.string.remove_account);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        Account account = mAccounts[((AdapterContextMenuInfo) item.getMenuInfo()).position];
        if (item.getItemId() == MENU_SERVER_SETTINGS) {
            MailServerSettingsActivity.actionSettings(this, account);
        } else if (item.getItemId() == MENU_REMOVE) {
            // The list is refreshed right after removal so that rows and mAccounts stay in step.
            Preferences.getPreferences(this).deleteAccount(account);
            refresh();
        }
        // Every item is reported as handled, including ids this menu did not add.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, R.string.add_account).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            AccountSetupBasics.actionNewAccount(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Without a sliding menu, back opens the global settings and finishes this screen rather
        // than leaving it underneath.
        if (mSlidingMenu != null) {
            mSlidingMenu.toggle();
        } else {
            GlobalSettingsActivity.actionSettings(this);
            finish();
        }
    }
}
