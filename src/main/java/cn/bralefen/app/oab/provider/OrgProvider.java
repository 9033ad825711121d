/*
 * Exposes one account's organisation table under two URI shapes. The table URI goes to OrgHandler
 * for queries over many rows and for inserts. The table URI followed by an org id goes to a
 * SingleRowUriHandler keyed on org_id. The same key constants link initUriMatcher and
 * initUriHandlers.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.Map;

public class OrgProvider extends UriHandlerBasedProvider {
	public static final int MATCHED_ORG_ROW_KEY = 1;
	private static final int MATCHED_ORG_TABLE_KEY = 0;
	
	private static final String AUTHORITY = "cn.bralefen.app.oab.provider.org";
    public static final String ACCOUNT_TABLE = "account/*/td_organization";
	public static final String ACCOUNT_ORG_ID = "account/*/td_organization/*";
	
	/**
	 * Table URI with * in place of the account uuid; OabProvider replaces the * with an account
	 * key to reach that account's organisations.
	 */
	public static final String URI_PATTERN="content://"+AUTHORITY+"/account/*/td_organization";
	
    public static final String TABLE_ORGANIZATION = "td_organization";
    public static final String ORG_ID_COLUMN_NAME = "org_id";
    public static final String NAME_COLUMN_NAME = "name";
    
	public static Uri getOrgUri(String accountKey){
		return build(AUTHORITY, accountKey, TABLE_ORGANIZATION);
	}
	
	@Override
	protected void initUriHandlers(
			Map<Integer, UriHandler> handlers) {
		handlers.put(MATCHED_ORG_ROW_KEY, new SingleRowUriHandler(getContext(), TABLE_ORGANIZATION, new String[]{ORG_ID_COLUMN_NAME}));
		handlers.put(MATCHED_ORG_TABLE_KEY, new OrgHandler(getContext()));
		
	}

	@Override
	protected void initUriMatcher(UriMatcher uriMatcher) {
		uriMatcher.addURI(AUTHORITY, ACCOUNT_TABLE, MATCHED_ORG_TABLE_KEY);
		uriMatcher.addURI(AUTHORITY, ACCOUNT_ORG_ID, MATCHED_ORG_ROW_KEY);
	}
	

    private class OrgHandler extends MultipleRowsHandler implements UriHandler {
        protected OrgHandler(Context context) {
            super(context, TABLE_ORGANIZATION);
        }

        @Override
        protected Uri buildUri(ContentValues values, Uri uri) {
            // An inserted organisation o1 for account a1 is named …/account/a1/td_organization/o1,
            // the row form matched as MATCHED_ORG_ROW_KEY, so values must include org_id.
            return Uri.parse("content://"+AUTHORITY+"/account/"
                    +getAccountUuid(uri)
                    +"/"+TABLE_ORGANIZATION+"/"+values.get(ORG_ID_COLUMN_NAME));
        }
    }
	
	
}
