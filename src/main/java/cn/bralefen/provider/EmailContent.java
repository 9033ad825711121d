/*
 * Shared constants for the email content provider: the provider authority, the record id column
 * and a projection holding only that column, plus a helper that adds a limit parameter to a query
 * uri.
 */
package cn.bralefen.provider;

import android.net.Uri;

public abstract class EmailContent {
    public static final String AUTHORITY = "com.android.email.provider";

    public static final String RECORD_ID = "_id";
    public static final String PARAMETER_LIMIT = "limit";
    
    public static final int ID_PROJECTION_COLUMN = 0;
    public static final String[] ID_PROJECTION = new String[] {
        RECORD_ID
    };
    
    /**
     * Returns the given uri with a "limit" query parameter appended.
     */
    public static Uri uriWithLimit(Uri uri, int limit) {
        // For a limit of 20 this yields the same uri with limit=20 added to its query; GALSearch
        // reads the value back under the same PARAMETER_LIMIT name.
        return uri.buildUpon().appendQueryParameter(EmailContent.PARAMETER_LIMIT,
                Integer.toString(limit)).build();
    }
    
    protected EmailContent() {
    }

}
