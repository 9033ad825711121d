/*
 * Exposes one account's obj table under two URI shapes. The table path goes to ObjHandler for
 * reads and writes over many rows and for inserts. The table path plus one obj_uid segment goes to
 * a SingleRowUriHandler keyed on that column. initUriMatcher and initUriHandlers use the same key
 * constants so that each matched URI finds its handler.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.Map;

public class ObjProvider extends UriHandlerBasedProvider {
    
    public static final int MATCHED_ROW_KEY = 1;
    private static final int MATCHED_TABLE_KEY = 0;
    
    private static final String AUTHORITY = "cn.bralefen.app.oab.provider.obj";
    public static final String ACCOUNT_TABLE = "account/*/td_obj";
    public static final String ACCOUNT_UID = "account/*/td_obj/*";
    
    public static final String TABLE_NAME = "td_obj";
    public static final String ID_COLUMN_NAME = "obj_uid";

    /**
     * Table URI for one account, through which OabProvider reads and inserts obj rows.
     */
    public static Uri getObjUri(String accountKey) {
        return build(AUTHORITY, accountKey, TABLE_NAME);
    }

    @Override
    protected void initUriHandlers(Map<Integer, UriHandler> handlers) {
        handlers.put(MATCHED_ROW_KEY, new SingleRowUriHandler(getContext(),TABLE_NAME,new String[]{ID_COLUMN_NAME}));
        handlers.put(MATCHED_TABLE_KEY, new ObjHandler(getContext()));
    }

    @Override
    protected void initUriMatcher(UriMatcher uriMatcher) {
        uriMatcher.addURI(AUTHORITY, ACCOUNT_TABLE, MATCHED_TABLE_KEY);
        uriMatcher.addURI(AUTHORITY, ACCOUNT_UID, MATCHED_ROW_KEY);
        
    }

    
    private class ObjHandler extends MultipleRowsHandler implements UriHandler {
        protected ObjHandler(Context context) {
            super(context, TABLE_NAME);
        }

        @Override
        protected Uri buildUri(ContentValues values, Uri uri) {
            // Names the inserted row by its obj_uid. For example, account a1 and obj_uid x9 give
            // …/account/a1/td_obj/x9, which matches ACCOUNT_UID, so the single-row handler reads
            // x9 as path segment 3.
            return Uri.parse("content://"+AUTHORITY+"/account/"
                    +getAccountUuid(uri)
                    +"/"+TABLE_NAME+"/"+values.get(ID_COLUMN_NAME));
        }
    }

}
