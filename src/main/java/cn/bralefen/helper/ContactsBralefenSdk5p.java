/*
 * Adds entries from Coremail GAL servers to the inherited local contact search. searchContacts
 * runs the inherited query, then searchCoremail reads that cursor's highest _id and its DATA1
 * values, queries each available account that has a GAL URI, server and credentials, and returns
 * new rows with the same columns, which searchContacts appends with a MergeCursor.
 */
package cn.bralefen.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.helper.ContactsSdk5p;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsBralefenSdk5p extends ContactsSdk5p {
	
    private Context mContext;
    private GalQuery mQuery = new GalQuery();
    
    public ContactsBralefenSdk5p(Context context) {
		super(context);
		mContext = context;
	}

	public static MatrixCursor searchCoremail(Context context, GalQuery query, Cursor basecursor, CharSequence filter){
        // With no local cursor the inherited PROJECTION defines the columns, so GAL rows still get
        // a schema.
        MatrixCursor coremailResult = new MatrixCursor(basecursor != null ? basecursor.getColumnNames() : PROJECTION);
        HashSet<String> emailset = new HashSet<String>();
        long maxID = 0;
        
        // Reading every local row gives the highest _id, which GAL ids count up from, and seeds
        // the email set so GAL entries already shown locally are dropped.
        if(basecursor != null && basecursor.getCount()>0){
        	while(basecursor.moveToNext()){
        		long id = basecursor.getLong(basecursor.getColumnIndex(Contacts._ID));
        		if (id>maxID)
                    maxID = id;
        		emailset.add(basecursor.getString(basecursor.getColumnIndex(Phone.DATA1)));
        	}
        }
        
        Preferences preferences = Preferences.getPreferences(context);
        
        Collection<Account> availableAccounts = preferences.getAvailableAccounts();
        for (Account account : availableAccounts) {
        	String user = null;
        	String passwd = null;
        	URI galUri = null;
        	try {
				// Accounts without a GAL URI are skipped, as are URIs that fail to parse.
				if(account.getGalUri() == null)
					continue;
				galUri = new URI(account.getGalUri());
			} catch (URISyntaxException e) {
				Log.e("Coremail", "GAL URISyntaxException in searchCoremail ", e);
				continue;
			}

			String host = account.getGalServer();
			int nPort = account.getGalServerPort();
	        // The user name and password are taken from the second and third colon-separated
	        // fields of the URI's user-info; without user-info both stay null and the account is
	        // skipped.
	        if (galUri.getUserInfo() != null) {
	            try {
	                String[] userInfoParts = galUri.getUserInfo().split(":");
	                URLDecoder.decode(userInfoParts[0], "UTF-8");
	                user = URLDecoder.decode(userInfoParts[1], "UTF-8");
	                passwd = URLDecoder.decode(userInfoParts[2], "UTF-8");
	            } catch (UnsupportedEncodingException enc) {
	                // This shouldn't happen since the encoding is hardcoded to UTF-8
	                throw new IllegalArgumentException("Couldn't urldecode username or password.", enc);
	            }
	        }
	        if (host!=null && user!=null && passwd!=null) {
		        // A null auto-match result leads to one login and, if that succeeds, one retry; at
		        // most 10 matches are requested.
		        JSONObject jObject = query.coremailAutoMatch(host, nPort, user, filter.toString(), 10);
		        if (jObject == null) {
		        	boolean bLogin = query.coremailLogin(host, nPort, user, passwd);
		        	if(bLogin){
		        		jObject = query.coremailAutoMatch(host, nPort, user, filter.toString(), 10);
		        	}
		        }
		        if (jObject !=null) {
		        	try {
			        	String strCode = jObject.getString("code");
			        	// Only an S_OK reply is read; each entry in its var array supplies email
			        	// and true_name.
			        	if (strCode.equalsIgnoreCase("S_OK")) {
			        		JSONArray jResultArray = jObject.getJSONArray("var");
			        		for (int i=0; i<jResultArray.length(); i++) {
			        			JSONObject jDetail = jResultArray.getJSONObject(i);
			        			
			        			Object[] galrow = new Object[coremailResult.getColumnNames().length];
			        			String email = jDetail.getString("email");
			        			for(int j=0; j<galrow.length; j++){
			        				String column = coremailResult.getColumnNames()[j];
			        				if(column.equals(Phone._ID)){
			        					// maxID is bumped before the duplicate check, so if local
			        					// ids are 3 and 7 and the first GAL entry is a duplicate,
			        					// the next added row gets id 9, not 8.
			        					galrow[j]=(++maxID);
			        				}else if(column.equals(Phone.DISPLAY_NAME))
			        					galrow[j]= jDetail.getString("true_name");
			        				else if(column.equals(Phone.DATA1)){
			        					galrow[j]= email;
			        				} else {
			        					// Columns other than _id, display name and DATA1 are left
			        					// null in GAL rows.
			        					galrow[j]=null;
			        				}
			        			}
			        			
			        			if(!emailset.contains(email)){//排重
			        				coremailResult.addRow(galrow);
			        				emailset.add(email);
			        			}
			        		} 
			        	}
		        	} catch (JSONException e) {
					  // A malformed reply for one account stops reading that reply, but the
					  // remaining accounts are still queried.
					  Log.e("Coremail", "GAL JSONException ", e);
				  }
	        	 }
	        }
        }
        return coremailResult;
	}
	    
    @Override
    public Cursor searchContacts(CharSequence filter){
        Cursor c = null;
        
        // A null filter returns null without any local or GAL query.
        if (filter != null) {
            c = super.searchContacts(filter);

            // append matches from the Coremail GAL to the local contacts
            MatrixCursor coremailCursor = searchCoremail(mContext, mQuery, c, filter);
            if (coremailCursor != null) {
                c = new MergeCursor(new Cursor[]{c, coremailCursor});
            }
        }
        
        return c;
    }

}
