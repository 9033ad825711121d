package cn.bralefen.app.dav;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Syncs the account's CalDAV calendars with the Android calendar provider.
 */
public class CaldavAdapter extends BaseDavSyncAdapter {
    public CaldavAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
    }
}
