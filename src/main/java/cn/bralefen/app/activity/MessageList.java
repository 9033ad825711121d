package cn.bralefen.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.bralefen.app.Account;
import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.R;
import cn.bralefen.app.fragment.MessageListFragment;
import cn.bralefen.app.search.LocalSearch;
import cn.bralefen.app.slidingmenu.SlidingMenuHelper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The mail screen: the messages of a search, with the sliding menu.
 */
public class MessageList extends K9Activity {
    private static final String EXTRA_SEARCH = "search";
    private static final String EXTRA_NO_THREADING = "no_threading";

    private SlidingMenu mSlidingMenu;
    private LocalSearch mSearch;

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
        mSearch = getIntent().getParcelableExtra(EXTRA_SEARCH);
        boolean threaded = CoremailApp.isThreadedViewEnabled()
                && !getIntent().getBooleanExtra(EXTRA_NO_THREADING, false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.message_list_container, MessageListFragment.newInstance(mSearch, threaded))
                    .commit();
        }
        mSlidingMenu = SlidingMenuHelper.attachSlidingMenu(this, null);
    }
}
