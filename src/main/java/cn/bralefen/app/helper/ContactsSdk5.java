/*
 * Queries the system contacts provider for email data rows, optionally filtered by a prefix. It
 * returns the raw Cursor, which the caller must close.
 */
package cn.bralefen.app.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

/**
 * Searches the device's contacts for email addresses.
 */
public class ContactsSdk5 {
    protected static final String[] PROJECTION = {
        Data._ID,
        Contacts.DISPLAY_NAME,
        Email.DATA
    };

    protected Context mContext;
    protected ContentResolver mContentResolver;

    public ContactsSdk5(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Email rows whose address or contact name starts with the constraint, or all with a null one.
     */
    public Cursor searchContacts(CharSequence constraint) {
        String where = null;
        String[] args = null;
        if (constraint != null) {
            // Example: the constraint "jo" becomes "jo%", which matches addresses or names
            // beginning with jo. The same filter is bound to both placeholders.
            String filter = constraint + "%";
            where = Email.DATA + " LIKE ? OR " + Contacts.DISPLAY_NAME + " LIKE ?";
            args = new String[] {filter, filter};
        }
        // The most contacted entries come first, then entries by name, then by row id, so the
        // order is fixed even for ties.
        return mContentResolver.query(Email.CONTENT_URI, PROJECTION, where, args,
                Contacts.TIMES_CONTACTED + " DESC, " + Contacts.DISPLAY_NAME + ", " + Data._ID);
    }
}
