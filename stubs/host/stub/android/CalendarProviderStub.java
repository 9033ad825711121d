/*
 * Stand-in for the Android calendar provider (authority com.android.calendar), which belongs to the
 * device and is absent under Robolectric: an SQLite store of calendars and events. As on a device,
 * a change made by anyone but the account's sync adapter marks the event dirty, and a deletion
 * marks it deleted until the sync adapter removes it. Tests and the start command register it with
 * Robolectric.setupContentProvider.
 */
package stub.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProviderStub extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int CALENDAR = 2;
    private static final int EVENTS = 3;
    private static final int EVENT = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory, so calendars and events vanish with the provider, unlike
        // the device's provider, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                + "account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_access_level INTEGER, "
                + "calendar_color INTEGER, ownerAccount TEXT, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1, "
                + "_sync_id TEXT, cal_sync1 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, "
                + "description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, "
                + "eventTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, organizer TEXT, uid2445 TEXT, "
                + "_sync_id TEXT, sync_data1 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        return true;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == CALENDARS || match == CALENDAR) {
            return "calendars";
        }
        if (match == EVENTS || match == EVENT) {
            return "events";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String selection(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != CALENDAR && match != EVENT) {
            return selection;
        }
        String row = "_id = " + ContentUris.parseId(uri);
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Event rows carry only their own columns here, while the device's provider also joins in
        // their calendar's columns, such as the account name.
        return db.query(table(uri), projection, selection(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!isSyncAdapter(uri)) {
            row.put("dirty", 1);
        }
        long id = db.insert(table(uri), null, row);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = new ContentValues(values);
        if (!isSyncAdapter(uri)) {
            row.put("dirty", 1);
        }
        return db.update(table(uri), row, selection(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // A sync-adapter call needs no account name or type here, whereas the device's provider
        // rejects one without them.
        if (isSyncAdapter(uri)) {
            return db.delete(table(uri), selection(uri, selection), args);
        }
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        deleted.put("dirty", 1);
        return db.update(table(uri), deleted, selection(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given, where the device's provider gives one for each kind of URI.
        return null;
    }
}
