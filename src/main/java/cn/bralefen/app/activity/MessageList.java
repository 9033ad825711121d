package cn.bralefen.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.bralefen.app.Account;
import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.controller.MessagingController;
import cn.bralefen.app.fragment.MessageListFragment;
import cn.bralefen.app.fragment.MessageListFragment.SortType;
import cn.bralefen.app.search.LocalSearch;
import cn.bralefen.app.slidingmenu.SlidingMenuHelper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The mail screen: the messages of a search, with the sliding menu. Its menu checks mail, sorts
 * the list and composes.
 */
public class MessageList extends K9Activity {
    private static final String EXTRA_SEARCH = "search";
    private static final String EXTRA_NO_THREADING = "no_threading";
    private static final int MENU_REFRESH = 1;
    private static final int MENU_SORT_UNREAD = 2;
    private static final int MENU_SORT_FLAGGED = 3;
    private static final int MENU_SORT_ATTACHMENTS = 4;
    private static final int MENU_COMPOSE = 5;

    private SlidingMenu mSlidingMenu;
    private Account mAccount;
    private MessageListFragment mFragment;

    public static void actionDisplaySearch(Context context, LocalSearch search, boolean noThreading,
            boolean newTask) {
        Intent intent = new Intent(context, MessageList.class);
        intent.putExtra(EXTRA_SEARCH, search);
        intent.putExtra(EXTRA_NO_THREADING, noThreading);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the account's auto-expand folder.
     */
    public static void openAccount(Activity context, Account account) {
        LocalSearch search = new LocalSearch(account.getAutoExpandFolderName());
        search.addAllowedFolder(account.getAutoExpandFolderName());
        search.addAccountUuid(account.getUuid());
        actionDisplaySearch(context, search, false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.message_list_container);
        setContentView(container);
        LocalSearch search = getIntent().getParcelableExtra(EXTRA_SEARCH);
        Preferences preferences = Preferences.getPreferences(this);
        mAccount = search != null && !search.getAccountUuids().isEmpty()
                ? preferences.getAccount(search.getAccountUuids().get(0)) : preferences.getDefaultAccount();
        boolean threaded = CoremailApp.isThreadedViewEnabled()
                && !getIntent().getBooleanExtra(EXTRA_NO_THREADING, false);
        if (savedInstanceState == null) {
            mFragment = MessageListFragment.newInstance(search, threaded);
            getSupportFragmentManager().beginTransaction().add(R.id.message_list_container, mFragment).commit();
        } else {
            mFragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.message_list_container);
        }
        mSlidingMenu = SlidingMenuHelper.attachSlidingMenu(this, mAccount);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_REFRESH, 0, R.string.refresh_action).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_COMPOSE, 0, R.string.compose_action).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_SORT_UNREAD, 0, R.string.sort_unread);
        menu.add(0, MENU_SORT_FLAGGED, 0, R.string.sort_flagged);
        menu.add(0, MENU_SORT_ATTACHMENTS, 0, R.string.sort_attachments);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_REFRESH:
                if (mAccount != null) {
                    MessagingController.getInstance(getApplication()).checkMail(this, mAccount, true, false,
                            mFragment.getListener());
                }
                return true;
            case MENU_COMPOSE:
                if (mAccount != null) {
                    MessageCompose.actionCompose(this, mAccount);
                }
                return true;
            case MENU_SORT_UNREAD:
                mFragment.changeSort(SortType.UNREAD);
                return true;
            case MENU_SORT_FLAGGED:
                mFragment.changeSort(SortType.FLAGGED);
                return true;
            case MENU_SORT_ATTACHMENTS:
                mFragment.changeSort(SortType.ATTACHMENT);
                return true;
            case android.R.id.home:
                if (mSlidingMenu != null) {
                    mSlidingMenu.toggle();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
