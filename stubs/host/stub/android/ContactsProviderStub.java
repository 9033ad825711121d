/*
 * Stand-in for the Android contacts provider (authority com.android.contacts), which belongs to the
 * device and is absent under Robolectric. An SQLite store of raw contacts, their data rows and
 * groups, one aggregate contact per raw contact, with the views and filters the app queries:
 * contacts, data, data/emails, data/phones and data/emails/filter/<text>. Tests and the start
 * command register it with Robolectric.setupContentProvider.
 */
package stub.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProviderStub extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT = 2;
    private static final int DATA = 3;
    private static final int DATA_ROW = 4;
    private static final int GROUPS = 5;
    private static final int GROUP = 6;
    private static final int CONTACTS = 7;
    private static final int EMAILS = 8;
    private static final int PHONES = 9;
    private static final int EMAIL_FILTER = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ROW);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP);
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails/filter/*", EMAIL_FILTER);
    }

    /** The shown name of a name row: its display name, else its given and family names. */
    private static final String NAME = "COALESCE(n.data1, TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, '')))";

    /** The data rows with their contact's columns, as the platform's data view shows them. */
    private static final String DATA_VIEW = "(SELECT data.*, raw_contacts.contact_id AS contact_id, "
            + "raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type, "
            + "raw_contacts.times_contacted AS times_contacted, (SELECT " + NAME + " FROM data n WHERE "
            + "n.raw_contact_id = raw_contacts._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
            + "') AS display_name FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id "
            + "WHERE raw_contacts.deleted = 0)";
    private static final String CONTACTS_VIEW = "(SELECT r._id AS _id, r.times_contacted AS times_contacted, "
            + "(SELECT " + NAME + " FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
            + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, EXISTS (SELECT 1 FROM data p WHERE "
            + "p.raw_contact_id = r._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE
            + "') AS has_phone_number FROM raw_contacts r WHERE r.deleted = 0)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory, so contacts vanish with the provider, unlike the device's
        // store on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, "
                + "sync4 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1, "
                + "times_contacted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, "
                + "is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, data15 BLOB");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL(data.append(", data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)").toString());
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                + "account_type TEXT, sourceid TEXT, title TEXT, group_visible INTEGER, group_is_read_only INTEGER, "
                + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        return true;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.trim().length() == 0 ? clause : "(" + selection + ") AND " + clause;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                // Rows marked deleted are hidden even from a sync adapter, whereas the device's
                // provider lists them so the adapter can find and purge them.
                return db.query("raw_contacts", projection, and(selection, "deleted = 0"), args, null, null, sortOrder);
            case RAW_CONTACT:
                return db.query("raw_contacts", projection, and(selection, "_id = " + ContentUris.parseId(uri)),
                        args, null, null, sortOrder);
            case DATA:
                return db.query(DATA_VIEW, projection, selection, args, null, null, sortOrder);
            case DATA_ROW:
                return db.query(DATA_VIEW, projection, and(selection, "_id = " + ContentUris.parseId(uri)),
                        args, null, null, sortOrder);
            case GROUPS:
                return db.query("groups", projection, selection, args, null, null, sortOrder);
            case GROUP:
                return db.query("groups", projection, and(selection, "_id = " + ContentUris.parseId(uri)),
                        args, null, null, sortOrder);
            case CONTACTS:
                return db.query(CONTACTS_VIEW, projection, selection, args, null, null, sortOrder);
            case EMAILS:
                return db.query(DATA_VIEW, projection, and(selection, "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'"),
                        args, null, null, sortOrder);
            case PHONES:
                return db.query(DATA_VIEW, projection, and(selection, "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"),
                        args, null, null, sortOrder);
            case EMAIL_FILTER: {
                // Only addresses or display names that start with the text match, while the
                // device's filter also matches words inside names.
                String filter = uri.getLastPathSegment() + "%";
                String[] filterArgs = concat(args, new String[] {filter, filter});
                return db.query(DATA_VIEW, projection, and(selection, "mimetype = '" + Email.CONTENT_ITEM_TYPE
                        + "' AND (data1 LIKE ? OR display_name LIKE ?)"), filterArgs, null, null, sortOrder);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] concat(String[] first, String[] second) {
        if (first == null) {
            return second;
        }
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        // Adding a data row leaves its raw contact clean, while the device's provider marks the
        // raw contact dirty when no sync adapter made the change.
        if (!isSyncAdapter(uri) && !table.equals("data")) {
            row.put("dirty", 1);
        }
        long id = db.insert(table, null, row);
        if (table.equals("raw_contacts")) {
            // Each raw contact is its own contact, whereas the device's provider joins the raw
            // contacts of one person into one contact.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /** Deleted by a sync adapter, rows go; deleted by anyone else, contacts and groups are marked. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        if (isRow(uri)) {
            selection = and(selection, "_id = " + ContentUris.parseId(uri));
        }
        int count;
        if (isSyncAdapter(uri) || table.equals("data")) {
            if (table.equals("raw_contacts")) {
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + (selection == null ? "1" : selection)
                        + ")", args);
            }
            count = db.delete(table, selection, args);
        } else {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            count = db.update(table, deleted, selection, args);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (isRow(uri)) {
            selection = and(selection, "_id = " + ContentUris.parseId(uri));
        }
        // Nothing is marked dirty and no version is raised, unlike the device's provider, which
        // raises the version on every change and marks the row dirty when no sync adapter made the
        // change.
        int count = db.update(table(uri), values, selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == RAW_CONTACT || match == DATA_ROW || match == GROUP;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                return "raw_contacts";
            case DATA:
            case DATA_ROW:
                return "data";
            case GROUPS:
            case GROUP:
                return "groups";
            default:
                throw new IllegalArgumentException("Not writable: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given, where the device's provider gives one for each kind of URI.
        return null;
    }
}
