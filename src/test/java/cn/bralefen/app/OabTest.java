/*
 * Robolectric tests for the organisation address book screen and its helpers, run against a mail
 * server stub and a stub contacts provider that the set-up method starts and registers fresh for
 * every test. Tests open the screen through open(), which waits until rows() reports a filled
 * list; they then drive it with click(), check() and pull(), and count server requests through
 * calls(). Device contacts are written with addContact() before a screen is opened, so local
 * search and the detail view can find them. The later tests call the directory provider, the
 * merged contact search and the API facade directly, without any screen.
 */
package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Directory;
import android.view.MotionEvent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.bralefen.app.activity.Accounts;
import cn.bralefen.app.activity.MessageCompose;
import cn.bralefen.app.activity.OabActivity;
import cn.bralefen.app.activity.OabContactActivity;
import cn.bralefen.app.oab.provider.UserProvider;
import cn.bralefen.helper.ContactsBralefenSdk5p;
import cn.bralefen.helper.CoremailAPIFacade;
import cn.bralefen.helper.CoremailAPIFacadeImpl;

import com.actionbarsherlock.widget.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import stub.android.ContactsProviderStub;
import stub.coremail.CoremailServer;

@RunWith(RobolectricTestRunner.class)
public class OabTest {
    private CoremailServer server;
    private Account account;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The stub is started with 0 and is then reached only through getUrl(), so no test depends
        // on a fixed address.
        server = CoremailServer.start(0);
        account = TestSupport.account(context, server.getUrl());
        // Registering the stub under the system contacts authority sends both addContact's batch
        // and the app's own contact queries to the same in-memory provider.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // Background data is switched on so that the screen's network checks pass until a test
        // removes the active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Inserts one device contact in a single batch and returns the raw contact id taken from the
     * last path segment of the first result URI; contactDetailShowsServerAndDeviceContacts
     * compares that id with the "contactId" extra the list sends.
     */
    static long addContact(Context context, String name, String phone, String email) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, "device")
                .withValue(RawContacts.ACCOUNT_TYPE, "local").build());
        // The back reference to operation 0 fills RAW_CONTACT_ID with the id of the raw contact
        // inserted earlier in the same batch, so every data row attaches to it.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        // A null phone skips the phone row, giving a contact that has a name and an email only.
        if (phone != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, email)
                .withValue(Email.TYPE, Email.TYPE_WORK).build());
        return Long.parseLong(context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri
                .getLastPathSegment());
    }

    /**
     * Starts the screen for the test account, adding FROM_ACTIVITY only when a caller is named,
     * and returns only after the first page has rows, so callers never see an empty adapter.
     */
    private OabActivity open(String fromActivity) throws Exception {
        Intent intent = new Intent(context, OabActivity.class).putExtra(OabActivity.ACCOUNT_UUID, account.getUuid());
        if (fromActivity != null) {
            intent.putExtra(OabActivity.FROM_ACTIVITY, fromActivity);
        }
        OabActivity oab = Robolectric.buildActivity(OabActivity.class, intent).setup().get();
        rows(oab);
        return oab;
    }

    private static ListView list(OabActivity oab) {
        // Adapter, header count and item clicks all live on the inner ListView that the
        // pull-to-refresh wrapper holds, not on the wrapper.
        return ((PullToRefreshListView) oab.findViewById(R.id.oab_listview)).getRefreshableView();
    }

    /** The names the list shows, waiting for it to fill. */
    private static List<String> rows(final OabActivity oab) throws Exception {
        final List<String> names = new ArrayList<String>();
        // The condition refills names from scratch on each evaluation, so repeated polling never
        // collects duplicates.
        TestSupport.waitFor(() -> {
            names.clear();
            ListAdapter adapter = list(oab).getAdapter();
            // The adapter can still be null before the first load, and the loop then adds nothing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                // Rows come either as cursor rows read by their "name" column or as maps keyed by
                // OabActivity.TRUE_NAME, depending on which adapter the screen is using.
                if (item instanceof Cursor) {
                    names.add(((Cursor) item).getString(((Cursor) item).getColumnIndex("name")));
                } else if (item instanceof Map) {
                    names.add((String) ((Map<?, ?>) item).get(OabActivity.TRUE_NAME));
                }
            }
            // An empty list keeps the wait going, so a screen that never loads makes waitFor
            // report false.
            return !names.isEmpty();
        });
        return names;
    }

    private static void click(OabActivity oab, String name) throws Exception {
        List<String> names = rows(oab);
        // ListView positions count header views first, so with one header the third name (index 2)
        // is clicked at position 3.
        int position = names.indexOf(name) + list(oab).getHeaderViewsCount();
        list(oab).performItemClick(null, position, 0);
    }

    private static void check(OabActivity oab, String name) throws Exception {
        ListView list = list(oab);
        int position = rows(oab).indexOf(name) + list.getHeaderViewsCount();
        // populateItems lays out the child views so getChildAt can reach them; the child index is
        // the list position minus the first visible position.
        shadowOf(list).populateItems();
        ((CheckBox) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.checkbox)).performClick();
    }

    /** The user pulls the list down from its top and lets go. */
    private static void pull(OabActivity oab) throws Exception {
        PullToRefreshListView view = (PullToRefreshListView) oab.findViewById(R.id.oab_listview);
        long time = android.os.SystemClock.uptimeMillis();
        // The touch goes down at y=50 and moves in 30-pixel steps from 60 to 450 (14 moves), each
        // timed y milliseconds after the start, then lifts at 450 after 500 ms, a 400-pixel pull
        // from the top.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 450; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 450, 0));
    }

    private int calls(String func) {
        // Counts how often the stub logged this function name, so a test can tell data served from
        // the cache from data fetched again.
        return Collections.frequency(server.getCalls(), func);
    }

    @Test
    public void browsingFillsTheCacheAndASecondOpenReadsIt() throws Exception {
        OabActivity oab = open(null);
        assertEquals(Arrays.asList("Bralefen"), rows(oab));
        click(oab, "Bralefen");
        TestSupport.waitFor(() -> rows(oab).contains("Sales"));
        assertEquals(Arrays.asList("Sales", "Engineering", "赵六", "Meeting room 1"), rows(oab));
        click(oab, "Sales");
        TestSupport.waitFor(() -> rows(oab).contains("North"));
        assertEquals(Arrays.asList("North", "张三", "李四", "Sales list"), rows(oab));
        // Two levels of browsing cost one directory request and one list request per level opened.
        assertEquals(1, calls("oab:getDirectories"));
        assertEquals(2, calls("oab:listEx"));

        OabActivity again = open(null);
        click(again, "Bralefen");
        TestSupport.waitFor(() -> rows(again).contains("Sales"));
        click(again, "Sales");
        TestSupport.waitFor(() -> rows(again).contains("North"));
        // The second screen walks the same path, and the counts stay the same, so those levels
        // came from the cache.
        assertEquals(1, calls("oab:getDirectories"));
        assertEquals(2, calls("oab:listEx"));
    }

    @Test
    public void pullToRefreshClearsTheCacheAndRefusesWhenOffline() throws Exception {
        OabActivity oab = open(null);
        click(oab, "Bralefen");
        TestSupport.waitFor(() -> rows(oab).contains("Sales"));
        ContentResolver resolver = context.getContentResolver();
        // After one level is browsed, the account has one row in the user provider.
        Cursor users = resolver.query(UserProvider.getUserUri(account.getUuid()), null, null, null, null);
        assertEquals(1, users.getCount());

        pull(oab);
        // Before the pull only the first level had been listed (one request); the refresh lists it
        // again and fetches the directories again.
        assertTrue(TestSupport.waitFor(() -> calls("oab:listEx") == 2));
        assertEquals(2, calls("oab:getDirectories"));

        // Without an active network the pull is refused with a toast, and the cached user row is
        // still there afterwards.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(oab);
        assertEquals(oab.getString(R.string.network_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, resolver.query(UserProvider.getUserUri(account.getUuid()), null, null, null, null).getCount());
    }

    @Test
    public void serverSearchIsSortedBySimilarityAndVoiceSearchesPinyinInitials() throws Exception {
        OabActivity oab = open(null);
        SearchView search = (SearchView) oab.findViewById(R.id.search);
        search.setQuery("李四", true);
        assertTrue(TestSupport.waitFor(() -> rows(oab).equals(Arrays.asList("李四"))));

        // Renaming the second user in the stub's data gives one query two matches; the exact match
        // is listed before the longer name.
        server.getData().getJSONArray("users").getJSONObject(1).put("true_name", "张三丰");
        search.setQuery("张三", true);
        assertTrue(TestSupport.waitFor(() -> rows(oab).size() == 2));
        assertEquals(Arrays.asList("张三", "张三丰"), rows(oab));

        // The two recognised words joined give the query that the voice button puts into the
        // search box and runs.
        com.iflytek.cloud.ui.RecognizerDialog.speak("{\"ws\":[{\"cw\":[{\"w\":\"王\"}]},{\"cw\":[{\"w\":\"五\"}]}]}");
        oab.getSupportActionBar().getCustomView().findViewById(R.id.btn_voice).performClick();
        assertTrue(TestSupport.waitFor(() -> rows(oab).equals(Arrays.asList("王五"))));
        assertEquals("王五", search.getQuery().toString());
    }

    @Test
    public void localModeFindsDeviceContactsByNameAndEmail() throws Exception {
        addContact(context, "Alice Smith", "555-0100", "alice@example.com");
        addContact(context, "Bob Jones", null, "bob@example.com");
        OabActivity oab = open(null);
        click(oab, "Bralefen");
        TestSupport.waitFor(() -> rows(oab).contains("Sales"));
        // This toggle switches search from the server to the device contacts added above.
        oab.findViewById(R.id.choose_search_scope).performClick();
        SearchView search = (SearchView) oab.findViewById(R.id.search);
        search.setQuery("Alice", true);
        assertTrue(TestSupport.waitFor(() -> rows(oab).equals(Arrays.asList("Alice Smith"))));
        // A fragment of an email address also matches, so local search looks at emails as well as
        // names.
        search.setQuery("bob@", true);
        assertTrue(TestSupport.waitFor(() -> rows(oab).equals(Arrays.asList("Bob Jones"))));
        // After going back the list still shows the last local result.
        oab.onBackPressed();
        assertEquals(Arrays.asList("Bob Jones"), rows(oab));
    }

    @Test
    public void pickedPeopleGoBackToComposeOrStartIt() throws Exception {
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                new Intent(context, MessageCompose.class).putExtra("account", account.getUuid())).setup().get();
        // The picker is started for a result with request code 7, and its captured intent is used
        // to build the picker screen.
        OabActivity.startGalActivity(compose, 7, account.getUuid());
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        OabActivity oab = Robolectric.buildActivity(OabActivity.class, request).setup().get();
        click(oab, "Bralefen");
        TestSupport.waitFor(() -> rows(oab).contains("Sales"));
        click(oab, "Sales");
        TestSupport.waitFor(() -> rows(oab).contains("张三"));
        check(oab, "张三");
        check(oab, "李四");
        oab.findViewById(R.id.finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(oab).getResultCode());
        // The result lists every ticked person as "name <address>", in the order they were ticked.
        assertEquals(Arrays.asList("张三 <zhangsan@bralefen.cn>", "李四 <lisi@bralefen.cn>"),
                shadowOf(oab).getResultIntent().getStringArrayListExtra(OabActivity.EMAILS));

        // Named as started from the account list, the picker has no caller to return to, so
        // finishing starts the compose screen and passes the picks as "addresses".
        OabActivity fromAccounts = open(Accounts.class.getName());
        click(fromAccounts, "Bralefen");
        TestSupport.waitFor(() -> rows(fromAccounts).contains("赵六"));
        check(fromAccounts, "赵六");
        fromAccounts.findViewById(R.id.finish).performClick();
        Intent started = shadowOf(fromAccounts).getNextStartedActivity();
        assertEquals(MessageCompose.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("赵六 <zhaoliu@bralefen.cn>"), started.getStringArrayListExtra("addresses"));
    }

    /**
     * Reads each row of a detail section as "value / source label" and sorts the pairs, so the
     * assertions do not depend on row order.
     */
    private static List<String> shown(OabContactActivity contact, int listId, int textId) {
        List<String> values = new ArrayList<String>();
        LinearLayout list = (LinearLayout) contact.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            values.add(((TextView) list.getChildAt(i).findViewById(textId)).getText() + " / "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.source)).getText());
        }
        Collections.sort(values);
        return values;
    }

    @Test
    public void contactDetailShowsServerAndDeviceContacts() throws Exception {
        long id = addContact(context, "Alice Smith", "555-0100", "alice@example.com");
        OabActivity oab = open(null);
        click(oab, "Bralefen");
        TestSupport.waitFor(() -> rows(oab).contains("Sales"));
        click(oab, "Sales");
        TestSupport.waitFor(() -> rows(oab).contains("张三"));
        click(oab, "张三");
        Intent fromOab = shadowOf(oab).getNextStartedActivity();
        OabContactActivity server = Robolectric.buildActivity(OabContactActivity.class, fromOab).setup().get();
        // Details of a server contact arrive asynchronously, so the name is polled before the
        // lists are read.
        assertTrue(TestSupport.waitFor(() -> "张三".equals(((TextView) server.findViewById(R.id.name)).getText().toString())));
        assertEquals(Arrays.asList("010-62000001 / Work", "13800000001 / Mobile"), shown(server, R.id.phoneList, R.id.number));
        assertEquals(Arrays.asList("zhangsan@bralefen.cn / Work"), shown(server, R.id.emailList, R.id.emailText));

        oab.findViewById(R.id.choose_search_scope).performClick();
        ((SearchView) oab.findViewById(R.id.search)).setQuery("Alice", true);
        TestSupport.waitFor(() -> rows(oab).equals(Arrays.asList("Alice Smith")));
        click(oab, "Alice Smith");
        Intent fromLocal = shadowOf(oab).getNextStartedActivity();
        assertEquals(String.valueOf(id), fromLocal.getStringExtra("contactId"));
        // A device contact is opened by its id, and its details are asserted straight after set-up
        // without any wait.
        OabContactActivity local = Robolectric.buildActivity(OabContactActivity.class, fromLocal).setup().get();
        assertEquals("Alice Smith", ((TextView) local.findViewById(R.id.name)).getText().toString());
        assertEquals(Arrays.asList("555-0100 / Mobile"), shown(local, R.id.phoneList, R.id.number));
        assertEquals(Arrays.asList("alice@example.com / Work"), shown(local, R.id.emailList, R.id.emailText));

        // Tapping the email row starts a SENDTO intent whose mailto data joins the display name
        // and the address.
        local.findViewById(R.id.emailList).findViewById(R.id.email).performClick();
        Intent mail = shadowOf(local).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:Alice Smith <alice@example.com>", mail.getData().toString());
    }

    /**
     * Reads the column from the cursor's current position to its end; a fresh cursor yields every
     * row, but the cursor is then spent, so a caller must move it back before reading again.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        return values;
    }

    @Test
    public void galDirectoryListsAccountsAndFiltersByEmail() {
        ContentResolver resolver = context.getContentResolver();
        // The app's own provider lists one directory per account, and the test account's email
        // appears as an account name.
        Cursor directories = resolver.query(Uri.parse("content://cn.bralefen.provider/directories"),
                new String[] {Directory.ACCOUNT_NAME, Directory.ACCOUNT_TYPE, Directory.DISPLAY_NAME}, null, null, null);
        assertTrue(column(directories, Directory.ACCOUNT_NAME).contains("zhangsan@bralefen.cn"));

        // The filter text is the last path segment, and the account is chosen by the URL-encoded
        // account_name parameter.
        Cursor filtered = resolver.query(Uri.parse("content://cn.bralefen.provider/data/emails/filter/lisi"
                + "?account_name=zhangsan%40bralefen.cn"), new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Email.DATA1},
                null, null, null);
        assertEquals(Arrays.asList("lisi@bralefen.cn"), column(filtered, Email.DATA1));
    }

    @Test
    public void mergedSearchListsDeviceContactsFirstThenNewGalMatches() throws Exception {
        addContact(context, "Zhang Device", null, "zhangsan@bralefen.cn");
        Cursor merged = new ContactsBralefenSdk5p(context).searchContacts("zh");
        // The device contact comes first; its address also belongs to a directory user, yet it is
        // listed only once, followed by the other directory match.
        assertEquals(Arrays.asList("zhangsan@bralefen.cn", "zhaoliu@bralefen.cn"), column(merged, Email.DATA1));
        // column() left the cursor past its end, so it is moved back to the first row to read the
        // name.
        merged.moveToFirst();
        assertEquals("Zhang Device", merged.getString(merged.getColumnIndex(Contacts.DISPLAY_NAME)));
    }

    @Test
    public void mergedSearchLogsInOnlyWithEachAccountsOwnUserAndSurvivesAnEntryWithoutEmail() throws Exception {
        // A second stub serves a second account that has its own address-book URI, built from the
        // stub's URL without the "coremail/" segment.
        CoremailServer second = CoremailServer.start(0);
        try {
            Preferences preferences = Preferences.getPreferences(context);
            Account other = preferences.newAccount();
            other.setEmail("lisi@bralefen.cn");
            other.setGalUri(second.getUrl().replace("coremail/", ""));
            other.save(preferences);
            // This directory entry has an id and a name but no email field.
            server.getData().getJSONArray("objects").put(new JSONObject().put("id", "printer").put("true_name", "Printer"));
            final ContactsBralefenSdk5p search = new ContactsBralefenSdk5p(context);
            // The search that meets the entry without an email runs on its own thread and is
            // waited for up to 10 seconds, so a hang or an exception there cannot stop the test.
            Thread bad = new Thread(() -> search.searchContacts("printer"));
            bad.start();
            bad.join(10000);
            // The next search on the same object must still complete within 10 seconds and find
            // the right address.
            FutureTask<Cursor> next = new FutureTask<Cursor>(() -> search.searchContacts("lisi"));
            new Thread(next).start();
            assertEquals(Arrays.asList("lisi@bralefen.cn"), column(next.get(10, TimeUnit.SECONDS), Email.DATA1));
            // The second account's server must receive no call at all during either search.
            assertEquals(Collections.emptyList(), second.getCalls());
        } finally {
            second.stop();
        }
    }

    @Test
    public void anExpiredSessionLogsInAgain() throws Exception {
        CoremailAPIFacade facade = CoremailAPIFacadeImpl.getInstance(account);
        // The first query logs in, and it succeeds.
        assertEquals("S_OK", facade.queryOab("lisi").getString("code"));
        server.expireSessions();
        // After the stub expires its sessions, the next query still returns data, which takes a
        // second login.
        assertEquals("李四", facade.queryOab("lisi").getJSONArray("var").getJSONObject(0).getString("true_name"));
        assertEquals(2, calls("user:login"));
    }
}
