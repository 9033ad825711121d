/*
 * Runs the calendar part of the account sync. onPerformSync returns at once unless the account's
 * user data enables calendar sync. Otherwise it maps every server calendar to a local calendar ID
 * and pushes the dirty events of writable calendars. Only when davFacade reports a newer server
 * state does it pull each calendar and record that state. Pushing first matters because a pull
 * writes server values over a row and clears DIRTY, so a local edit not yet sent would be lost.
 * Any exception ends the whole run and is counted as one I/O error.
 */
package cn.bralefen.app.dav;

import static cn.bralefen.app.dav.Constants.DAV_TAG;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import cn.bralefen.app.syncdata.Constants;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.CompatibilityHints;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.jackrabbit.webdav.DavConstants;

/**
 * Syncs the account's CalDAV calendars with the Android calendar provider: the server's calendars
 * become local ones (read-only unless writable), local new, changed and deleted events go to the
 * server, and when the server changed, its events come in (their ICS repaired first) and those gone
 * from it are removed here.
 */
public class CaldavAdapter extends BaseDavSyncAdapter {
    /**
     * Read by position everywhere: 0 _ID, 1 _SYNC_ID holding the server href, 2 SYNC_DATA1 holding
     * the etag, 3 DIRTY, 4 DELETED, 5 to 7 title, description and location, 8 and 9 start and end
     * in ms, 10 UID; reordering breaks every cursor.getX(n).
     */
    private static final String[] EVENT_PROJECTION = {Events._ID, Events._SYNC_ID, Events.SYNC_DATA1,
        Events.DIRTY, Events.DELETED, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART,
        Events.DTEND, Events.UID_2445};

    /**
     * One repairer per adapter, applied in parse to every server ICS before ical4j reads it.
     */
    private final ICSRepairer repairer = new CoremailICSRepairer();

    public CaldavAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // These hints are process-wide ical4j settings, so relaxed parsing then holds for every
        // builder in the app, not only for this adapter's.
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        AccountManager accountManager = getAccountManager();
        // The flag is stored as text; a missing value parses as false, and the sync is skipped.
        if (!Boolean.parseBoolean(accountManager.getUserData(account, Constants.IS_CALENDAR_SYNCHRONIZED))) {
            return;
        }
        Log.i(DAV_TAG, "Started to synchronize calendars for " + account.name);
        DavFacade davFacade = getDavFacade(account, accountManager);
        try {
            List<CalendarInfo> calendars = davFacade.getAllCalendarInfos();
            Map<String, Long> calendarIds = new HashMap<String, Long>();
            for (CalendarInfo calendar : calendars) {
                long id = localCalendar(account, calendar);
                // Keyed by server path so the pull below finds each calendar's local ID without
                // another query.
                calendarIds.put(calendar.getPath(), id);
                // Local edits in read-only calendars are never sent and stay dirty.
                if (calendar.isWritable()) {
                    pushLocalChanges(account, davFacade, calendar, id);
                }
            }
            if (davFacade.isCaldavNeedUpdate()) {
                for (CalendarInfo calendar : calendars) {
                    pullEvents(account, davFacade, calendar, calendarIds.get(calendar.getPath()));
                }
                // Recorded only after every calendar was pulled; an exception before this keeps
                // the old state, so the next sync pulls again.
                davFacade.updateCaldavVersion();
            }
        } catch (Exception e) {
            Log.e(DAV_TAG, "Exception occurred when synchronizing calendars for " + account.name, e);
            syncResult.stats.numIoExceptions++;
        }
        Log.i(DAV_TAG, "Finish synchronizing calendars for " + account.name);
    }

    /** The local calendar of the server's calendar, made when missing. */
    private long localCalendar(Account account, CalendarInfo calendar) {
        // Looked up by account name, account type and the server path kept in _SYNC_ID, so each
        // server calendar maps to the same local calendar on every sync.
        Cursor cursor = getContentResolver().query(Calendars.CONTENT_URI, new String[] {Calendars._ID},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=? AND " + Calendars._SYNC_ID + "=?",
                new String[] {account.name, account.type, calendar.getPath()}, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, account.name);
        values.put(Calendars.ACCOUNT_TYPE, account.type);
        values.put(Calendars.NAME, calendar.getName());
        values.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.getName());
        values.put(Calendars.OWNER_ACCOUNT, account.name);
        values.put(Calendars._SYNC_ID, calendar.getPath());
        // The access level is set only when the calendar is first made; a later change in
        // writability is not applied to an existing calendar.
        values.put(Calendars.CALENDAR_ACCESS_LEVEL,
                calendar.isWritable() ? Calendars.CAL_ACCESS_OWNER : Calendars.CAL_ACCESS_READ);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        // Inserted through the URI from getSyncAdapterUri; parseId takes the new ID from the URI
        // that insert returns.
        return ContentUris.parseId(getContentResolver().insert(getSyncAdapterUri(account, Calendars.CONTENT_URI), values));
    }

    /** Sends the calendar's new, changed and deleted events to the server. */
    private void pushLocalChanges(Account account, DavFacade davFacade, CalendarInfo calendar, long calendarId)
            throws Exception {
        // Only rows marked dirty are read, so unchanged events are never sent.
        Cursor cursor = getContentResolver().query(Events.CONTENT_URI, EVENT_PROJECTION,
                Events.CALENDAR_ID + "=? AND " + Events.DIRTY + "=1", new String[] {String.valueOf(calendarId)}, null);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String href = cursor.getString(1);
                Uri eventUri = getSyncAdapterUri(account, ContentUris.withAppendedId(Events.CONTENT_URI, id));
                // A row deleted locally that was never sent (no href) is simply removed; otherwise
                // it is removed only after the server delete returns true, and it stays for the
                // next sync if not.
                if (cursor.getInt(4) == 1) {
                    if (href == null || davFacade.deleteEvent(url(calendar, href))) {
                        getContentResolver().delete(eventUri, null, null);
                    }
                    continue;
                }
                // An existing UID is kept so updates reach the same server event; a new event gets
                // a random UUID.
                String uid = cursor.getString(10) != null ? cursor.getString(10) : UUID.randomUUID().toString();
                String ics = toIcs(uid, cursor.getString(5), cursor.getString(6), cursor.getString(7),
                        cursor.getLong(8), cursor.getLong(9));
                List<String> etag = new ArrayList<String>();
                boolean sent;
                if (href == null) {
                    // Example: a calendar URL path of /cal/home/ and UID abc give the href
                    // /cal/home/abc.ics, which is also what _SYNC_ID keeps.
                    href = new URL(calendar.getPath()).getPath() + uid + ".ics";
                    sent = davFacade.createEvent(url(calendar, href), ics, etag);
                } else {
                    sent = davFacade.updateEvent(url(calendar, href), ics, etag);
                }
                // Events that weren't sent keep DIRTY set and are retried on the next sync.
                if (sent) {
                    ContentValues values = new ContentValues();
                    values.put(Events._SYNC_ID, href);
                    values.put(Events.UID_2445, uid);
                    // The etag list is read afterward; if it is empty, SYNC_DATA1 becomes null,
                    // which never equals a server etag, so the next pull fetches this event again.
                    values.put(Events.SYNC_DATA1, etag.isEmpty() ? null : etag.get(0));
                    values.put(Events.DIRTY, 0);
                    getContentResolver().update(eventUri, values, null, null);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static String url(CalendarInfo calendar, String href) throws Exception {
        // The href is resolved against the calendar URL, so an absolute path such as
        // /cal/home/abc.ics keeps the calendar's scheme and host.
        return new URL(new URL(calendar.getPath()), href).toString();
    }

    private static String toIcs(String uid, String title, String description, String location, long start, long end) {
        // Times are epoch milliseconds written as UTC; a null title becomes an empty summary, and
        // description and location appear only when set.
        DateTime dtStart = new DateTime(start);
        dtStart.setUtc(true);
        DateTime dtEnd = new DateTime(end);
        dtEnd.setUtc(true);
        VEvent event = new VEvent(dtStart, dtEnd, title == null ? "" : title);
        event.getProperties().add(new Uid(uid));
        if (description != null) {
            event.getProperties().add(new Description(description));
        }
        if (location != null) {
            event.getProperties().add(new Location(location));
        }
        net.fortuna.ical4j.model.Calendar calendar = new net.fortuna.ical4j.model.Calendar();
        calendar.getProperties().add(new ProdId("-//Bralefen//Mail//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);
        calendar.getComponents().add(event);
        return calendar.toString();
    }

    /** Brings in the events that are new or changed on the server and drops those gone from it. */
    private void pullEvents(Account account, DavFacade davFacade, CalendarInfo calendar, long calendarId)
            throws Exception {
        // Maps each href to its stored etag and to its row ID, for events the server already
        // knows; unsent local events have no _SYNC_ID and are left out of both.
        Map<String, String> local = new HashMap<String, String>();
        Map<String, Long> localIds = new HashMap<String, Long>();
        Cursor cursor = getContentResolver().query(Events.CONTENT_URI, EVENT_PROJECTION,
                Events.CALENDAR_ID + "=? AND " + Events._SYNC_ID + " IS NOT NULL", new String[] {String.valueOf(calendarId)},
                null);
        try {
            while (cursor.moveToNext()) {
                local.put(cursor.getString(1), cursor.getString(2));
                localIds.put(cursor.getString(1), cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        Set<String> onServer = new HashSet<String>();
        // The body of a CalDAV calendar-multiget REPORT asking for the etag and calendar data of
        // each listed href.
        StringBuilder multiget = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
                + "<C:calendar-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">\n"
                + "<D:prop><D:getetag/><C:calendar-data/></D:prop>\n");
        boolean changed = false;
        // Depth 1 lists the calendar's member events with their current etags.
        for (Map<String, Object> hrefEtag : davFacade.getAllEtag(calendar, DavConstants.DEPTH_1)) {
            String href = String.valueOf(hrefEtag.get("href"));
            onServer.add(href);
            // An href is fetched when it is unknown here or its etag differs. Example: local a→e1
            // and b→e2, server a→e1, b→e3 and c→e4: b and c are requested, and a is left as it is.
            if (!local.containsKey(href) || !String.valueOf(hrefEtag.get("etag")).equals(local.get(href))) {
                multiget.append("<D:href>").append(href).append("</D:href>\n");
                changed = true;
            }
        }
        // With nothing changed, no REPORT is sent.
        if (changed) {
            for (Map<String, Object> event : davFacade.getChangeEvents(calendar,
                    multiget.append("</C:calendar-multiget>").toString())) {
                String href = String.valueOf(event.get("href"));
                ContentValues values = parse(String.valueOf(event.get("val")));
                values.put(Events.CALENDAR_ID, calendarId);
                values.put(Events._SYNC_ID, href);
                values.put(Events.SYNC_DATA1, event.get("etag") == null ? null : event.get("etag").toString());
                // Cleared so the pulled values aren't pushed back as local changes.
                values.put(Events.DIRTY, 0);
                Long id = localIds.get(href);
                // A known href updates its row; any other href becomes a new event row.
                if (id == null) {
                    getContentResolver().insert(getSyncAdapterUri(account, Events.CONTENT_URI), values);
                } else {
                    getContentResolver().update(getSyncAdapterUri(account, ContentUris.withAppendedId(Events.CONTENT_URI, id)),
                            values, null, null);
                }
            }
        }
        // Deletions are judged from the full etag list, not the fetched subset, so an unchanged
        // server event is never removed here.
        for (Map.Entry<String, Long> entry : localIds.entrySet()) {
            if (!onServer.contains(entry.getKey())) {
                getContentResolver().delete(getSyncAdapterUri(account,
                        ContentUris.withAppendedId(Events.CONTENT_URI, entry.getValue())), null, null);
            }
        }
    }

    /** The event fields of a server ICS, repaired first of Coremail's flaws. */
    private ContentValues parse(String ics) throws Exception {
        // Line endings become LF before the repair, so the repairer sees only one form.
        String text = repairer.repair(ics.replace("\r\n", "\n"));
        net.fortuna.ical4j.model.Calendar calendar = new CalendarBuilder().build(new StringReader(text));
        // Only the first VEVENT is read; any others in the same ICS are ignored.
        VEvent event = (VEvent) calendar.getComponent(Component.VEVENT);
        ContentValues values = new ContentValues();
        values.put(Events.UID_2445, event.getUid() == null ? null : event.getUid().getValue());
        values.put(Events.TITLE, event.getSummary() == null ? null : event.getSummary().getValue());
        values.put(Events.DESCRIPTION, event.getDescription() == null ? null : event.getDescription().getValue());
        values.put(Events.EVENT_LOCATION, event.getLocation() == null ? null : event.getLocation().getValue());
        // Start and end are stored as epoch milliseconds; DTEND stays unset when the ICS has none.
        values.put(Events.DTSTART, event.getStartDate().getDate().getTime());
        if (event.getEndDate() != null) {
            values.put(Events.DTEND, event.getEndDate().getDate().getTime());
        }
        // A start with no time zone object is stored as UTC; a start that carries one keeps that
        // zone's ID.
        values.put(Events.EVENT_TIMEZONE, event.getStartDate().getTimeZone() == null ? "UTC"
                : event.getStartDate().getTimeZone().getID());
        Property rrule = event.getProperty(Property.RRULE);
        // The recurrence rule is kept as its raw text, or null when absent.
        values.put(Events.RRULE, rrule == null ? null : rrule.getValue());
        return values;
    }
}
