/*
 * Answers contacts-directory queries by looking up people in each account's remote address list.
 * Every query first rebuilds a shared map from the user named in each account's GAL URI to that
 * URI, then dispatches on the matched path. A directory query lists one row per mapped user, a
 * filter query turns the JSON reply from GalQuery into rows, and a contact query returns the
 * cursor GalQuery builds. For each remote call the host, port, user and password are taken apart
 * from the stored URI, and a null reply leads to one login and then one retry. Writes are
 * rejected.
 */
package cn.bralefen.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Directory;
import android.util.Log;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.helper.GalQuery;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content provider serving the global address list (GAL) of the configured accounts
 * as a contacts directory.
 */
public class GALSearch extends ContentProvider {
    public static final String COREMAIL_GAL_AUTHORITY = "cn.bralefen.provider";

    public static final String COREMAIL_ACCOUNT_MANAGER_TYPE = "cn.bralefen";

    /**
     * Static, so it is shared by every instance and thread. Keys are the decoded users from the
     * GAL URIs, which are also the account_name values that filter and contact queries must pass.
     * Entries are added or replaced on each query and never removed here.
     */
    private static Map<String, URI> mEmailUriMap = new ConcurrentHashMap<String, URI>();

    private static final int GAL_DIRECTORIES = 0;
    private static final int GAL_FILTER = 1;
    private static final int GAL_CONTACT = 2;
    private static final int GAL_CONTACT_WITH_ID = 3;
    private static final int GAL_EMAIL_FILTER = 4;
    /**
     * Offset into the path segments of a contact lookup: for
     * contacts/lookup/<address>/<id>/entities, index 2 is the address and index 3 the id.
     */
    private static final int GAL_BASE = 0;
    /**
     * Contact id passed to coremailOabGet when the uri has no id segment.
     */
    private static final int DEFAULT_CONTACT_ID = 1;

    /** Default number of results returned by a filter query. */
    private static final int DEFAULT_LOOKUP_LIMIT = 20;

    /**
     * In these patterns * matches any one path segment and # one segment of digits; any other path
     * gives NO_MATCH, which query answers with null.
     */
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(COREMAIL_GAL_AUTHORITY, "directories", GAL_DIRECTORIES);
        URI_MATCHER.addURI(COREMAIL_GAL_AUTHORITY,
                "contacts/filter/*", GAL_FILTER);
        URI_MATCHER.addURI(COREMAIL_GAL_AUTHORITY,
                "contacts/lookup/*/entities", GAL_CONTACT);
        URI_MATCHER.addURI(COREMAIL_GAL_AUTHORITY,
                "contacts/lookup/*/#/entities", GAL_CONTACT_WITH_ID);
        URI_MATCHER.addURI(COREMAIL_GAL_AUTHORITY,
                "data/emails/filter/*", GAL_EMAIL_FILTER);
    }

    private GalQuery mGalQuery;


    public GALSearch() {
        // One GalQuery per provider instance, reused for every search, contact fetch and login.
        this.mGalQuery = new GalQuery();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Joins only the scheme and host with "://", dropping port, path and user info; returns null
     * for a null uri.
     */
    private String getHost(URI uri) {
        String strHost = null;
        if (uri != null) {
            strHost = uri.getScheme() + "://" + uri.getHost();
        }
        return strHost;
    }

    private int getPort(URI uri) {
        // 80 is kept when the uri is null or states no port (getPort gives -1), whatever the
        // scheme.
        int nPort = 80;
        if (uri != null && uri.getPort() != -1) {
            nPort = uri.getPort();
        }
        return nPort;
    }

    // The user info is ':'-separated; the user is the second field.
    private String getUser(URI uri) {
        String userName = null;
        if (uri != null && uri.getUserInfo() != null) {
            try {
                // The field is URL-decoded as UTF-8, so user info x:a%40b:pw gives a@b; if the
                // encoding is unsupported, the error is logged and null is returned.
                userName = java.net.URLDecoder.decode(
                        uri.getUserInfo().split(":")[1], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("Coremail", "Encoding not supported.", e);
            }
        }
        return userName;
    }

    // The user info is ':'-separated; the password is the third field.
    private String getPass(URI uri) {
        String passWord = null;
        if (uri != null && uri.getUserInfo() != null) {
            try {
                // Any failure here, including user info with fewer than three fields, leaves the
                // result null, and that null is then passed on to coremailLogin.
                passWord = java.net.URLDecoder.decode(
                        uri.getUserInfo().split(":")[2], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                
            } catch (Throwable re) {
                
            }
        }
        return passWord;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
            String where, String[] selectionArgs, String sortOrder) {

        // The match is computed first but used only after the account map has been refreshed.
        int match = URI_MATCHER.match(uri);
        Log.d("GAL", "Got query:" + uri.toString());

        Cursor coremailCursor = null;
        JSONObject jObject;

        // Map each available account's user to its GAL URI.
        Preferences preferences = Preferences.getPreferences(getContext());
        // Accounts without a GAL URI, or whose URI yields no user, are skipped; a malformed URI is
        // logged and skipped too, so one bad account does not stop the others.
        for (Account account : preferences.getAvailableAccounts()) {
            try {
                if (null != account.getGalUri()) {
                    URI galUri = new URI(account.getGalUri());
                    String userName = getUser(galUri);
                    if (null != userName) {
                        // A later account with the same user replaces the earlier entry, so only
                        // one URI is kept per user.
                        mEmailUriMap.put(userName, galUri);
                    }
                }
            } catch (URISyntaxException e) {
                Log.e("Coremail","GAL URISyntaxException in searchCoremail " , e);
            }
        }

        switch (match) {
            case GAL_DIRECTORIES: {
                Log.d("GAL", "Got directory query: " + uri.toString());
                // Rows follow the caller's projection order; any requested column not named below
                // stays null.
                MatrixCursor mc = new MatrixCursor(projection);
                android.accounts.Account[] accounts =
                        new android.accounts.Account[mEmailUriMap.size()];
                int nIdx = 0;
                Iterator<Map.Entry<String, URI>> iter =
                        mEmailUriMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, URI> entry = iter.next();
                    String user = entry.getKey();
                    Log.d("GAL", "build account info for user: " +  user);
                    accounts[nIdx] = new android.accounts.Account(
                            user, COREMAIL_ACCOUNT_MANAGER_TYPE);
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        String col = projection[i];
                        if (col.equals(Directory.ACCOUNT_NAME)) {
                            row[i] = user;
                        } else if (col.equals(Directory.ACCOUNT_TYPE)) {
                            row[i] = COREMAIL_ACCOUNT_MANAGER_TYPE;
                        } else if (col.equals(Directory.TYPE_RESOURCE_ID)) {
                            // A string resource id rather than text, as TYPE_RESOURCE_ID in the
                            // Directory contract expects.
                            row[i] = R.string.exchange_name;
                        } else if (col.equals(Directory.DISPLAY_NAME)) {
                            row[i] = user;
                        } else if (col.equals(Directory.EXPORT_SUPPORT)) {
                            // This directory offers no export, shortcut or photo support.
                            row[i] = Directory.EXPORT_SUPPORT_NONE;
                        } else if (col.equals(Directory.SHORTCUT_SUPPORT)) {
                            row[i] = Directory.SHORTCUT_SUPPORT_NONE;
                        } else if (col.equals(Directory.PHOTO_SUPPORT)) {
                            row[i] = Directory.PHOTO_SUPPORT_NONE;
                        }
                    }
                    mc.addRow(row);
                }
                coremailCursor = mc;
                break;
            }
            case GAL_EMAIL_FILTER:
            case GAL_FILTER: {
                Log.d("GAL", "Got email filter query:" + uri.toString());
                // For contacts/filter/abc the search text is abc; the email filter path ends the
                // same way.
                String lookUp = uri.getLastPathSegment();
                String strAccount = uri.getQueryParameter("account_name");
                // account_name must equal one of the user keys built above; otherwise the query
                // answers null.
                URI uriGal = mEmailUriMap.get(strAccount);
                if (uriGal == null) {
                    Log.d("GAL", "Can not find uri base on account: " + strAccount);
                    coremailCursor = null;
                    break;
                }

                String limitString = uri.getQueryParameter(EmailContent.PARAMETER_LIMIT);
                // With no limit parameter 20 is used; a value that is not a positive integer, such
                // as 0, -5 or abc (which parses to nothing and leaves 0), raises
                // IllegalArgumentException.
                int limit = DEFAULT_LOOKUP_LIMIT;
                if (limitString != null) {
                    limit = 0;
                    try {
                        limit = Integer.parseInt(limitString);
                    } catch (NumberFormatException nfe) {
                        // Do nothing. Limit remains equal to zero.
                    }
                    if (limit <= 0) {
                        throw new IllegalArgumentException("Limit not valid: " +
                                limitString);
                    }
                }

                // The first search uses the current session; a null reply is treated as failure.
                jObject = mGalQuery.coremailAutoMatch(getHost(uriGal),
                                getPort(uriGal),
                                getUser(uriGal),
                                lookUp,
                                limit);
                // Because && short-circuits, login runs only after a null reply, and the search is
                // repeated only if login returns true, so there is at most one retry.
                if (jObject == null
                        && mGalQuery.coremailLogin(getHost(uriGal),
                                getPort(uriGal),
                                getUser(uriGal),
                                getPass(uriGal))) {
                    jObject = mGalQuery.coremailAutoMatch(getHost(uriGal),
                            getPort(uriGal),
                            getUser(uriGal),
                            lookUp,
                            limit);
                }
                // Still null after the retry, or the login failed: the query answers null.
                if (jObject == null) {
                    coremailCursor = null;
                    break;
                }

                try {
                    // A reply whose code is not S_OK (case ignored) gives null rather than an
                    // empty cursor. A missing code, var or entry field raises JSONException, which
                    // is logged, and then the cursor is returned with the rows added so far.
                    String code = jObject.getString("code");
                    MatrixCursor c = new MatrixCursor(projection);
                    coremailCursor = c;
                    if (code.equalsIgnoreCase("S_OK")) {
                        JSONArray result = jObject.getJSONArray("var");
                        // Ids are positions in the reply starting at 0, not server ids: the third
                        // entry gets _ID 2.
                        Long id = 0l;
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject obj = result.getJSONObject(i);
                            Object[] row = new Object[projection.length];
                            for (int j = 0; j < row.length; j++) {
                                String col = projection[j];
                                if (col.equals(Contacts._ID)) {
                                    row[j] = id++;
                                } else if (col.equals(Contacts.DISPLAY_NAME)) {
                                    // true_name fills the display name and email fills
                                    // Email.DATA1; every other requested column is null.
                                    row[j] = obj.getString("true_name");
                                } else if (col.equals(Email.DATA1)) {
                                    row[j] = obj.getString("email");
                                } else {
                                    row[j] = null;
                                }
                            }
                            c.addRow(row);
                        }
                    } else {
                        coremailCursor = null;
                    }
                } catch (JSONException je) {
                    Log.e("Coremail","GAL GALSearch::query JSONException ", je);
                }
                break;
            }
            case GAL_CONTACT_WITH_ID:
            case GAL_CONTACT: {
                String strAccount = uri.getQueryParameter("account_name");
                URI uriGal = mEmailUriMap.get(strAccount);
                if (uriGal == null) {
                    Log.d("GAL", "Can not find uri base on account: " + strAccount);
                    coremailCursor = null;
                    break;
                }
                List<String> list = uri.getPathSegments();
                // For contacts/lookup/a@b/7/entities, mailAddr is a@b and the id is 7; with no id
                // segment the id stays 1. The matcher's # admits only digits in that segment.
                String mailAddr = list.get(GAL_BASE + 2);
                long contactIdAsLong = DEFAULT_CONTACT_ID;
                if (match == GAL_CONTACT_WITH_ID) {
                    contactIdAsLong = Long.parseLong(list.get(GAL_BASE + 3));
                }
                // GalQuery builds the cursor itself, shaped to the projection; a null result is
                // handled like the filter case, with one login and one retry.
                coremailCursor = mGalQuery.coremailOabGet(getHost(uriGal),
                        getPort(uriGal),
                        getUser(uriGal),
                        contactIdAsLong,
                        mailAddr,
                        strAccount,
                        projection);
                if (coremailCursor == null
                        && mGalQuery.coremailLogin(getHost(uriGal),
                                getPort(uriGal),
                                getUser(uriGal),
                                getPass(uriGal))) {
                    coremailCursor = mGalQuery.coremailOabGet(getHost(uriGal),
                            getPort(uriGal),
                            getUser(uriGal),
                            contactIdAsLong,
                            mailAddr,
                            strAccount,
                            projection);
                }
                break;
            }
            default: {
                break;
            }
        }

        // Null stands for an unmatched path, an unknown account, a failed lookup or a reply that
        // is not S_OK.
        return coremailCursor;
    }

    @Override
    public String getType(Uri uri) {
        Log.d("GAL", "Got getType:" + uri.toString());
        // Only the filter path reports a type, the single contact item type; every other path,
        // including directories, gives null.
        int match = URI_MATCHER.match(uri);
        String type = null;
        switch (match) {
            case GAL_FILTER:
                type = Contacts.CONTENT_ITEM_TYPE;
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] selectionArgs) {
        // The provider is read-only: update, delete and insert all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
}
