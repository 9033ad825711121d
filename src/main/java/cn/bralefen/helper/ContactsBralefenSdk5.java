/*
 * Extends the inherited contact search so that, for a non-null filter, local matches are followed
 * by matching entries from the accounts' GAL servers, built by
 * ContactsBralefenSdk5p.searchCoremail; a null filter returns null.
 */
package cn.bralefen.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;

import cn.bralefen.app.helper.ContactsSdk5;

public class ContactsBralefenSdk5 extends ContactsSdk5 {
	
    private Context mContext;
    private GalQuery mQuery = new GalQuery();
    
    public ContactsBralefenSdk5(Context context) {
		super(context);
		mContext = context;
	}

	@Override
    public Cursor searchContacts(CharSequence filter){
        Cursor c = null;
        
        if (filter != null) {
            c = super.searchContacts(filter);

            // append matches from the Coremail GAL to the local contacts
            MatrixCursor coremailCursor = ContactsBralefenSdk5p.searchCoremail(mContext, mQuery, c, filter);
            // MergeCursor lists local rows first, then GAL rows, which share the local cursor's
            // columns.
            if (coremailCursor != null) {
                c = new MergeCursor(new Cursor[]{c, coremailCursor});
            }
        }
        
        return c;
    }

}
