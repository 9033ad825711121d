/*
 * Gives subclasses the account's database and table for URIs under account/<uuid>/. The account is
 * looked up fresh on every call from the URI's second path segment.
 */
package cn.bralefen.app.oab.provider;

import android.content.Context;
import android.net.Uri;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.mail.store.LockableDatabase;

/**
 * A handler of URIs of the form account/<uuid>/<table>/..., working on one table of that
 * account's database.
 */
public abstract class AccountUriHandler {
    private final Context context;
    private final String tableName;

    protected AccountUriHandler(Context context, String tableName) {
        this.context = context;
        this.tableName = tableName;
    }

    protected String getTableName() {
        return tableName;
    }

    protected String getAccountUuid(Uri uri) {
        // For account/<uuid>/td_user the segments are [account, uuid, td_user], so index 1 is the
        // uuid.
        return uri.getPathSegments().get(1);
    }

    /**
     * Fails with IllegalArgumentException instead of returning null, so handlers never get a
     * database for an account that is not configured.
     */
    protected LockableDatabase getDatabase(Uri uri) {
        Account account = Preferences.getPreferences(context).getAccount(getAccountUuid(uri));
        if (account == null) {
            throw new IllegalArgumentException("Unknown account in " + uri);
        }
        return LockableDatabase.getInstance(context, account);
    }
}
