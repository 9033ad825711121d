/*
 * Robolectric tests run the CardDAV and CalDAV sync adapters against the DAV side of a
 * CoremailServer, with the contacts and calendar authorities served by provider stubs. setUp saves
 * an app account whose well-known DAV URI is derived from the server URL. It also creates a system
 * account of the Coremail type with the same name, and both sync helpers pass that system account
 * to onPerformSync on the test thread. Assertions read provider rows through values(), which sorts
 * them, and inspect the server's recorded DAV calls to tell whether a sync listed anything.
 */
package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import cn.bralefen.app.dav.CaldavAdapter;
import cn.bralefen.app.dav.CarddavAdapter;
import cn.bralefen.app.dav.CoremailICSRepairer;
import cn.bralefen.app.syncdata.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import stub.android.CalendarProviderStub;
import stub.android.ContactsProviderStub;
import stub.coremail.CoremailServer;

@RunWith(RobolectricTestRunner.class)
public class DavTest {
    private CoremailServer server;
    private Context context;
    private ContentResolver resolver;
    private android.accounts.Account system;
    private Account account;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        server = CoremailServer.start(0);
        // Both providers are registered before any sync, so the adapters' reads and writes go to
        // these stubs.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        Preferences preferences = Preferences.getPreferences(context);
        account = preferences.newAccount();
        account.setEmail("zhangsan@bralefen.cn");
        account.setStoreUri("imap://PLAIN:zhangsan%40bralefen.cn:secret1@127.0.0.1:143");
        // The well-known CalDAV path replaces the coremail path on the same host and port. The
        // password test depends on this host being the one written here.
        account.setDavWellKnownUri(server.getUrl().replace("/coremail/", "/.well-known/caldav"));
        // Both switches are on here; the last test turns them off and expects no DAV traffic.
        account.setContactSynchronized(true);
        account.setCalendarSynchronized(true);
        account.save(preferences);
        // The system account handed to the adapters. Its name is the app account's e-mail and its
        // type is the Coremail account type.
        system = new android.accounts.Account("zhangsan@bralefen.cn", Constants.COREMAIL_ACCOUNT_TYPE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void syncContacts() {
        // A new adapter and SyncResult on each call, so nothing carries over between sync runs;
        // the provider client argument is null.
        new CarddavAdapter(context, true).onPerformSync(system, new Bundle(), ContactsContract.AUTHORITY, null,
                new SyncResult());
    }

    private void syncCalendars() {
        new CaldavAdapter(context, true).onPerformSync(system, new Bundle(), CalendarContract.AUTHORITY, null,
                new SyncResult());
    }

    /**
     * Returns one column as strings, sorted, and an empty list when nothing matches. Sorting makes
     * multi-row checks independent of insertion order.
     */
    private List<String> values(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = resolver.query(uri, new String[] {column}, selection, args, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        Collections.sort(values);
        return values;
    }

    /**
     * Looks up a raw contact by SOURCE_ID, which holds the card's resource name. It returns null
     * when there is none and the lowest id when there are several.
     */
    private String rawContact(String uid) {
        List<String> ids = values(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts.SOURCE_ID + "=?", uid);
        return ids.isEmpty() ? null : ids.get(0);
    }

    private List<String> data(String rawId, String mimeType, String column) {
        return values(Data.CONTENT_URI, column, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", rawId, mimeType);
    }

    /**
     * Counts REPORT requests among all recorded DAV calls; a second calendar sync over unchanged
     * data must not add any.
     */
    private long reports() {
        return server.getDav().getCalls().stream().filter(call -> call.startsWith("REPORT")).count();
    }

    @Test
    public void cardSyncCreatesReplacesAndRemovesContactsAndSkipsAnUnchangedBook() {
        syncContacts();
        String lisi = rawContact("card-lisi");
        // The values are sorted, so the number starting with 0 comes before the one starting with
        // 1, whatever their order in the card.
        assertEquals(Arrays.asList("010-62000002", "13800000002"), data(lisi, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(Arrays.asList("lisi@bralefen.cn"), data(lisi, Email.CONTENT_ITEM_TYPE, Email.DATA));
        assertEquals(Arrays.asList("1 Main Street"), data(lisi, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET));
        assertEquals(Arrays.asList("Bralefen"), data(lisi, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
        // The contact's group membership points at a group whose title is the account e-mail,
        // found by looking up that group row's id.
        String group = data(lisi, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID).get(0);
        assertEquals(Arrays.asList("zhangsan@bralefen.cn"), values(ContactsContract.Groups.CONTENT_URI,
                ContactsContract.Groups.TITLE, ContactsContract.Groups._ID + "=?", group));
        assertTrue(rawContact("card-wangwu") != null);

        // Only calls made after this count are examined. An unchanged address book must produce no
        // REPORT and no call ending in " 1" in the server's log.
        long before = server.getDav().getCalls().size();
        syncContacts();
        assertEquals(0, server.getDav().getCalls().subList((int) before, server.getDav().getCalls().size()).stream()
                .filter(call -> call.startsWith("REPORT") || call.endsWith(" 1")).count());

        // Overwrites one card with a new version that has a single phone, and removes the other
        // card's resource.
        server.getDav().putCard("zhangsan", "card-lisi",
                "BEGIN:VCARD\nVERSION:3.0\nUID:card-lisi\nFN:Li Si\nTEL;TYPE=CELL:13900000009\nEND:VCARD\n");
        server.getDav().remove("/dav/users/zhangsan/abs/default/card-wangwu.vcf");
        syncContacts();
        String replaced = rawContact("card-lisi");
        // The changed card gets a new raw contact id, so a change is applied as delete and insert,
        // and the old phone numbers are gone.
        assertNotEquals(lisi, replaced);
        assertEquals(Arrays.asList("13900000009"), data(replaced, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(null, rawContact("card-wangwu"));
    }

    @Test
    public void aCardFiledUnderAnotherNameIsKeptWithItsOwnAddressesAndAFailedListingDeletesNothing() {
        // The resource name differs from the UID inside the card, and the contact is keyed by the
        // resource name. The home address has an empty street.
        server.getDav().putCard("zhangsan", "file-7", "BEGIN:VCARD\nVERSION:3.0\nUID:other-uid\nFN:Zhao Liu\n"
                + "ADR;TYPE=WORK:;;2 Side Road;Beijing;;100001;China\nADR;TYPE=HOME:;;;Tianjin;;300000;China\nEND:VCARD\n");
        syncContacts();
        String zhao = rawContact("file-7");
        assertEquals(Arrays.asList("100001", "300000"), data(zhao, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.POSTCODE));
        // Only the home address comes back when filtering for a NULL street, so the empty street
        // must be stored as NULL, not as an empty string.
        assertEquals(Arrays.asList("300000"), values(Data.CONTENT_URI, StructuredPostal.POSTCODE,
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + StructuredPostal.STREET + " IS NULL", zhao,
                StructuredPostal.CONTENT_ITEM_TYPE));

        // With the server stopped, the listing fails. Contacts from earlier syncs must stay
        // instead of being treated as deleted on the server.
        server.stop();
        syncContacts();
        assertTrue(rawContact("card-lisi") != null && rawContact("file-7") != null);
    }

    @Test
    public void thePasswordGoesOnlyToTheHostOfTheAccountsDavAddress() {
        // Points the DAV address at localhost, the same server under another host name. The sync
        // must then bring in no contacts.
        account.setDavWellKnownUri(account.getDavWellKnownUri().replace("127.0.0.1", "localhost"));
        account.save(Preferences.getPreferences(context));
        syncContacts();
        assertEquals(null, rawContact("card-lisi"));
    }

    @Test
    public void icsWithoutCoremailsMarkersIsKeptAsItIs() {
        // UTC times with no Coremail-specific markers give the repairer nothing to change, so it
        // must return the very same string.
        String utc = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:20261221T020000Z\nDTEND:20261221T030000Z\n"
                + "SUMMARY:Call\nUID:call-1\nEND:VEVENT\nEND:VCALENDAR\n";
        assertEquals(utc, new CoremailICSRepairer().repair(utc));
    }

    @Test
    public void calendarSyncPullsServerEventsAndPushesLocalOnesBack() {
        syncCalendars();
        // Both server calendars appear, sorted by name, and the holiday calendar is stored as
        // read-only.
        assertEquals(Arrays.asList("Holidays", "Home"), values(Calendars.CONTENT_URI, Calendars.NAME, null));
        assertEquals(Arrays.asList(String.valueOf(Calendars.CAL_ACCESS_READ)),
                values(Calendars.CONTENT_URI, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.NAME + "='Holidays'"));
        Cursor weekly = resolver.query(Events.CONTENT_URI, new String[] {Events.DESCRIPTION, Events.DTSTART,
            Events.EVENT_LOCATION}, Events.TITLE + "='Weekly meeting'", null, null);
        assertTrue(weekly.moveToFirst());
        // The description keeps its line breaks.
        assertEquals("Agenda:\nfigures\nplans", weekly.getString(0));
        // The expected start is built at 10:00 in Asia/Shanghai, so the stored epoch millis must
        // match that wall time in that zone.
        java.util.Calendar start = java.util.Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        start.clear();
        start.set(2026, java.util.Calendar.DECEMBER, 21, 10, 0);
        assertEquals(start.getTimeInMillis(), weekly.getLong(1));
        assertEquals("Room 1", weekly.getString(2));
        weekly.close();

        // With nothing changed on either side, a second sync must not list again.
        long before = reports();
        syncCalendars();
        assertEquals(before, reports());

        String home = values(Calendars.CONTENT_URI, Calendars._ID, Calendars.NAME + "='Home'").get(0);
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, home);
        event.put(Events.TITLE, "Dentist");
        // Starts 86400000 ms (one day) after the meeting and ends 90000000 ms (25 hours) after it,
        // so the new event lasts one hour.
        event.put(Events.DTSTART, start.getTimeInMillis() + 86400000L);
        event.put(Events.DTEND, start.getTimeInMillis() + 90000000L);
        event.put(Events.EVENT_TIMEZONE, "UTC");
        Uri added = resolver.insert(Events.CONTENT_URI, event);
        syncCalendars();
        // After upload, the local row must hold the server href in _SYNC_ID and the server's etag
        // in SYNC_DATA1, with DIRTY cleared to 0.
        Cursor sent = resolver.query(added, new String[] {Events._SYNC_ID, Events.SYNC_DATA1, Events.DIRTY}, null, null, null);
        assertTrue(sent.moveToFirst());
        String href = sent.getString(0);
        java.util.Map<String, String> onServer = server.getDav().children("/dav/users/zhangsan/cas/home/").get(href);
        assertEquals("Dentist", onServer.get("summary"));
        assertEquals("20261222T100000", onServer.get("start"));
        assertEquals(onServer.get("etag"), sent.getString(1));
        assertEquals(0, sent.getInt(2));
        sent.close();

        // Deleting the local row and syncing must remove the resource from the server and leave no
        // local event with that title.
        resolver.delete(added, null, null);
        syncCalendars();
        assertFalse(server.getDav().children("/dav/users/zhangsan/cas/home/").containsKey(href));
        assertEquals(Collections.emptyList(), values(Events.CONTENT_URI, Events._ID, Events.TITLE + "='Dentist'"));
    }

    @Test
    public void syncDoesNothingWhenItsSwitchIsOff() {
        // Both switches are turned off on the account; both syncs must then make no DAV call and
        // insert no event.
        account.setCalendarSynchronized(false);
        account.setContactSynchronized(false);
        syncCalendars();
        syncContacts();
        assertEquals(Collections.emptyList(), server.getDav().getCalls());
        assertEquals(Collections.emptyList(), values(Events.CONTENT_URI, Events._ID, null));
    }
}
