/*
 * Serves the td_user table of each account through two URI shapes: the whole table and one row by
 * user_id. UriMatcher codes 0 and 1 pick the handler: the row code goes to a handler keyed on
 * user_id, the table code to UserHandler. Callers get the table URI from getUserUri and build row
 * URIs by appending a user_id.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.Map;

/**
 * Per-account provider for td_user. The table path is account/<uuid>/td_user and a single row is
 * account/<uuid>/td_user/<user_id>.
 */
public class UserProvider extends UriHandlerBasedProvider {
    
    /**
     * These codes are keys in both the matcher and the handler map, so the two sets must stay
     * equal.
     */
    public static final int MATCHED_ROW_KEY = 1;
    private static final int MATCHED_TABLE_KEY = 0;
    
    private static final String AUTHORITY = "cn.bralefen.app.oab.provider.user";
    /**
     * Each "*" matches exactly one path segment, so the row pattern needs one segment more than
     * the table pattern.
     */
    public static final String ACCOUNT_TABLE = "account/*/td_user";
    public static final String ACCOUNT_UID = "account/*/td_user/*";
    
    public static final String TABLE_NAME = "td_user";
    public static final String ID_COLUMN_NAME = "user_id";

    public static Uri getUserUri(String accountKey) {
        return build(AUTHORITY, accountKey, TABLE_NAME);
    }

    @Override
    protected void initUriHandlers(Map<Integer, UriHandler> handlers) {
        // The row handler reads user_id from path segment 3, the "*" after td_user.
        handlers.put(MATCHED_ROW_KEY, new SingleRowUriHandler(getContext(),TABLE_NAME,new String[]{ID_COLUMN_NAME}));
        handlers.put(MATCHED_TABLE_KEY, new UserHandler(getContext()));
    }

    @Override
    protected void initUriMatcher(UriMatcher uriMatcher) {
        // The two patterns differ in segment count, so a URI can match at most one of them.
        uriMatcher.addURI(AUTHORITY, ACCOUNT_TABLE, MATCHED_TABLE_KEY);
        uriMatcher.addURI(AUTHORITY, ACCOUNT_UID, MATCHED_ROW_KEY);
        
    }

    
    /**
     * Serves the whole-table URI; its only addition to its base is how a row's URI is built from
     * inserted values.
     */
    private class UserHandler extends MultipleRowsHandler implements UriHandler {
        protected UserHandler(Context context) {
            super(context, TABLE_NAME);
        }

        @Override
        protected Uri buildUri(ContentValues values, Uri uri) {
            // Yields the same shape as ACCOUNT_UID, so values passed to insert must contain
            // user_id.
            return Uri.parse("content://"+AUTHORITY+"/account/"
                    +getAccountUuid(uri)
                    +"/"+TABLE_NAME+"/"+values.get(ID_COLUMN_NAME));
        }
    }

}
