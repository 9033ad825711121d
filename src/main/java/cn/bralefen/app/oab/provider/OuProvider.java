/*
 * Exposes one account's org unit table. The table URI goes to OuHandler for queries over many rows
 * and for inserts. A row URI carries two ids, org id then unit id, and goes to a
 * SingleRowUriHandler that matches on org_id and ou_id in that order. OabProvider uses URI_PATTERN
 * to reach this table for each account.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.Map;

public class OuProvider extends UriHandlerBasedProvider {
    
    public static final int MATCHED_OU_ROW_KEY = 1;
    private static final int MATCHED_OU_TABLE_KEY = 0;
    
    private static final String AUTHORITY = "cn.bralefen.app.oab.provider.ou";
    public static final String ACCOUNT_TABLE = "account/*/td_org_unit";
    /**
     * Two trailing segments are read as org id and unit id, since single-row access selects on
     * both columns.
     */
    public static final String ACCOUNT_ORG_ID_OU_ID = "account/*/td_org_unit/*/*";
    
    public static final String URI_PATTERN="content://"+AUTHORITY+"/account/*/td_org_unit";
    
    public static final String TABLE_NAME = "td_org_unit";
    public static final String OU_ID_COLUMN_NAME = "ou_id";
    public static final String NAME_COLUMN_NAME = "name";
    public static final String ORG_ID_COLUMN_NAME = "org_id";

    public static Uri getOuUri(String accountKey) {
        return build(AUTHORITY, accountKey, TABLE_NAME);
    }

    @Override
    protected void initUriHandlers(Map<Integer, UriHandler> handlers) {
        // The column order must match the order of the trailing segments, because getIds pairs
        // segment 3 with org_id and segment 4 with ou_id.
        handlers.put(MATCHED_OU_ROW_KEY, new SingleRowUriHandler(getContext(),TABLE_NAME,new String[]{ORG_ID_COLUMN_NAME,OU_ID_COLUMN_NAME}));
        handlers.put(MATCHED_OU_TABLE_KEY, new OuHandler(getContext()));
    }

    @Override
    protected void initUriMatcher(UriMatcher uriMatcher) {
        uriMatcher.addURI(AUTHORITY, ACCOUNT_TABLE, MATCHED_OU_TABLE_KEY);
        uriMatcher.addURI(AUTHORITY, ACCOUNT_ORG_ID_OU_ID, MATCHED_OU_ROW_KEY);
        
    }

    private class OuHandler extends MultipleRowsHandler implements UriHandler {
        protected OuHandler(Context context) {
            super(context, TABLE_NAME);
        }

        @Override
        protected Uri buildUri(ContentValues values, Uri uri) {
            // Org o1 and unit u7 under account a1 give …/account/a1/td_org_unit/o1/u7, which
            // matches ACCOUNT_ORG_ID_OU_ID.
            return Uri.parse("content://"+AUTHORITY+"/account/"
                    +getAccountUuid(uri)
                    +"/"+TABLE_NAME+"/"+values.get(ORG_ID_COLUMN_NAME)+"/"+values.get(OU_ID_COLUMN_NAME));
        }
    }

}
