/*
 * Searches email contacts in two queries: the first collects the ids of contacts whose email
 * matches the filter, and the second returns email rows for those ids or for rows whose data7,
 * data8 or data9 matches, ordered by times contacted, then name, then row id.
 */
package cn.bralefen.app.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsSdk5p extends ContactsSdk5 {

  public ContactsSdk5p(Context context) {
    super(context);
  }

  @Override
  public Cursor searchContacts(CharSequence constraint) {
    // Callers must handle a null cursor for a null constraint.
    if (constraint == null) {
      return null;
    }

    String filter = constraint.toString();

    // Use this smaller Cursor to find the contact IDs
    Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(filter));
    Cursor result = mContentResolver.query(uri, new String[] {Email.CONTACT_ID}, null, null, null);

    // Create a comma-separated list of IDs so we can query all contacts
    // at once (expensive)
    StringBuilder ids = new StringBuilder();
    // Ids are joined with commas, for example "3,8,12"; if nothing matched, the list stays empty
    // and only the LIKE clauses can select rows.
    if (result != null && result.getCount() > 0) {
      boolean first = true;
      while (result.moveToNext()) {
        if (first) {
          first = false;
        } else {
          ids.append(",");
        }
        ids.append(result.getLong(0));
      }
    }
    if (result != null) {
      result.close();
    }

    String where =
        Data.MIMETYPE + " = '" + Email.CONTENT_ITEM_TYPE + "'" + " AND " + "(" + Email.CONTACT_ID
            + " IN (" + ids.toString() + ")" + " OR " + "data7" + " LIKE ?" + " OR " + "data7"
            + " LIKE ?" + " OR " + "data8" + " LIKE ?" + " OR " + "data8"
            + " LIKE ?" + " OR " + "data9" + " LIKE ?" + " OR " + "data9"
            + " LIKE ?" + ")";

    // For filter "jo", filter1 is "jo%", matching values that start with jo, and filter2 is "%
    // jo%", matching a later space-separated word that starts with jo.
    String filter1 = constraint.toString() + "%";
    String filter2 = "% " + filter1;

    String[] args = {
        filter1, filter2,
        filter1, filter2,
        filter1, filter2
    };

    result =
        mContentResolver.query(Email.CONTENT_URI, PROJECTION, where, args, Contacts.TIMES_CONTACTED
            + " DESC, " + Contacts.DISPLAY_NAME + ", " + Data._ID);

    if (result != null) {
      // The count is discarded; the call only makes the cursor work out its rows before it is
      // returned.
      result.getCount();
    }
    return result;

  }
}
