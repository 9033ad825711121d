/*
 * Drives one long, scripted session through the app under Robolectric with native graphics. Stub
 * servers provide the web API on two ports, IMAP and push, and stub content providers stand in for
 * contacts, media and calendars. Each step is announced with say. Each screen it reaches is dumped
 * by show as its visible text plus a numbered PNG. follow turns every intent the app starts into a
 * running activity, so navigation happens through the app's own clicks. Later steps depend on
 * state from earlier ones: the account created at setup, the IMAP port changed to 3143, the
 * delivered messages, and the counter that numbers the screenshots.
 */
package cn.bralefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bralefen.app.activity.SplashBralefen;
import cn.bralefen.app.dav.CaldavAdapter;
import cn.bralefen.app.dav.CarddavAdapter;
import cn.bralefen.app.mail.ComposeInfo;
import cn.bralefen.app.preferences.TimePickerPreference;
import cn.bralefen.app.service.PushBralefen;
import cn.bralefen.helper.CoremailAPIFacadeImpl;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stub.android.CalendarProviderStub;
import stub.android.ContactsProviderStub;
import stub.android.MediaProviderStub;
import stub.coremail.CoremailServer;
import stub.coremail.MailHost;
import stub.coremail.PushBroker;

/**
 * The start command (README): starts the replacement Coremail server (web API on 8765, IMAP on
 * 3143, push on 6220), boots the app under Robolectric, launches the splash screen and walks a
 * new user through the app, printing what each screen shows and saving a screenshot of each under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Incremented once per show call and never reset during the run. The first screenshot gets
     * ++step = 1 and is named 01-splash.png, so the files sort in the order the screens were
     * reached.
     */
    private int step;

    @Test
    public void start() throws Exception {
        // The IMAP host and the push broker are built on this server, so a message delivered
        // through its web API is what later reaches the mail list.
        CoremailServer coremail = CoremailServer.start(8765);
        // Stays unused until the address book server is moved to port 8766; its DAV call count is
        // printed near the end.
        CoremailServer moved = CoremailServer.start(8766);
        MailHost mailHost = new MailHost(coremail, 3143);
        PushBroker broker = new PushBroker(coremail, 6220);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // Whichever step fails, the finally block stops all four servers so their ports are
        // released.
        try {
            Activity splash = Robolectric.buildActivity(SplashBralefen.class).setup().get();
            show(splash, "splash");
            // With no account yet, the screen the splash starts is the account setup.
            Activity setup = follow(splash).get();
            say("a new user types zhangsan@bralefen.cn, its password and the site 127.0.0.1:8765");
            ((EditText) setup.findViewById(R.id.account_email)).setText("zhangsan@bralefen.cn");
            ((EditText) setup.findViewById(R.id.account_password)).setText("secret1");
            ((EditText) setup.findViewById(R.id.account_site)).setText("127.0.0.1:8765");
            // Next signs in against the web API on 8765 with the typed values; the screen it
            // starts is the mail list.
            setup.findViewById(R.id.next).performClick();
            Activity mail = follow(setup).get();

            say("in the sliding menu: account, then its server settings, incoming server: port 3143");
            // Navigates through the sliding menu to the account list and then to the account's
            // server settings.
            ActivityController<? extends Activity> serverSettings = serverSettings(mail);
            // Entry 0 of the server settings opens the incoming server screen.
            ActivityController<? extends Activity> incoming = serverScreen(serverSettings, 0);
            ((EditText) incoming.get().findViewById(R.id.account_port)).setText("3143");
            show(incoming.get(), "incoming-edited");
            // The screens are driven to destroy rather than dropped, so they get the same pause
            // and stop callbacks as when a user leaves them. The port change has to be in effect
            // before mail is checked.
            incoming.pause().stop().destroy();
            serverSettings.pause().stop().destroy();
            // Starts the push service the app has asked for since setup; without this, Robolectric
            // would only record the request.
            startPush();

            say("back on the mail screen the user checks mail");
            // Builds a new mail screen with the old intent, so it is created after the port
            // change.
            mail = openAgain(mail);
            // Menu item 1 is the check-mail action.
            shadowOf(mail).clickMenuItem(1);
            // Inbox rows arrive asynchronously over IMAP; the test waits until at least two are
            // listed.
            waitForRows(mail, 2);
            show(mail, "mail");

            say("lisi@bralefen.cn sends a message through the Coremail server; push brings it");
            // Delivered through the web API as a different user, so the new row can only reach the
            // running mail list by push.
            send("lisi@bralefen.cn", "secret2", "zhangsan@bralefen.cn", "Pushed to you", "Sent while you watched.");
            // Reaching three rows shows the pushed message was fetched without another check-mail.
            waitForRows(mail, 3);
            show(mail, "mail-after-push");
            System.out.println("  notification: " + notification());

            say("the user sorts by unread, twice (reversed)");
            // Menu item 2 sorts by unread; the second click reverses that order.
            shadowOf(mail).clickMenuItem(2);
            shadowOf(mail).clickMenuItem(2);
            show(mail, "mail-sorted");

            say("a row swiped left shows its menu; delete asks first");
            // Takes the first visible row, which after sorting is position 0.
            View row = ((ListView) mail.findViewById(android.R.id.list)).getChildAt(0);
            long time = SystemClock.uptimeMillis();
            // The press starts at x = 250 and the release is at x = 100, 100 ms later on the same
            // row at y = 10. That is a 150-pixel drag to the left, which reveals the row's menu.
            row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 10, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 10, 0));
            show(mail, "mail-swiped");
            row.findViewById(R.id.delete).performClick();
            // Runs the main looper, so the confirmation dialog is showing before the screenshot.
            idle();
            show(mail, "mail-delete-asked");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            show(mail, "mail-deleted");

            say("the user opens the address book from the menu and goes to Bralefen, Sales");
            mail.findViewById(R.id.sliding_menu_oab).performClick();
            Activity oab = follow(mail).get();
            // tap waits until the list contains the name, then opens that unit; the two taps go
            // one level deeper each.
            tap(oab, "Bralefen");
            tap(oab, "Sales");
            say("the user picks 李四 and the Sales list and taps Compose");
            // check idles first and only looks at rows currently laid out, so the names must be
            // visible on the Sales level.
            check(oab, "李四");
            check(oab, "Sales list");
            show(oab, "oab-sales");
            // Finish takes the ticked entries into the compose screen that follow then runs.
            oab.findViewById(R.id.finish).performClick();
            ActivityController<? extends Activity> compose = follow(oab);
            // The to field is appended to, not set, so the recipients taken from the address book
            // stay; the hand-typed display name has a comma inside quotes.
            say("adds \"Zhao, Liu\" <zhaoliu@bralefen.cn> by hand, writes a subject and a message and attaches report.txt");
            ((EditText) compose.get().findViewById(R.id.to)).append("\"Zhao, Liu\" <zhaoliu@bralefen.cn>");
            ((EditText) compose.get().findViewById(R.id.subject)).setText("Sales figures");
            ((EditText) compose.get().findViewById(R.id.message_content)).setText("The figures are attached.");
            // Attach starts a picker for a result. The test answers it with the intent that was
            // started and a content URI from the media stub.
            compose.get().findViewById(R.id.attach).performClick();
            shadowOf(compose.get()).receiveResult(shadowOf(compose.get()).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(mediaFile("report.txt", "Q4: 42")));
            show(compose.get(), "compose");
            compose.get().findViewById(R.id.send).performClick();
            // Sending ends by finishing the compose screen; the test polls for that but does not
            // assert on the outcome.
            TestSupport.waitFor(() -> compose.get().isFinishing());
            // The last entry of getDelivered is the message just sent.
            say("sent; the Coremail server holds " + coremail.getDelivered().get(coremail.getDelivered().size() - 1));

            say("the user forwards it with its attachment to wangwu (through the app's Coremail facade; no screen offers forward)");
            // The default account is the one created at setup.
            Account me = Preferences.getPreferences(RuntimeEnvironment.getApplication()).getDefaultAccount();
            ComposeInfo forward = new ComposeInfo();
            forward.setAction(ComposeInfo.Action.Forward);
            // The forward points at the message just delivered, using that entry's "id".
            forward.setActionMid((String) coremail.getDelivered().get(coremail.getDelivered().size() - 1).get("id"));
            forward.setWithAttachment(true);
            forward.setTo(new String[] {"wangwu@bralefen.cn"});
            forward.setSubject("Fwd: Sales figures");
            forward.setContent("FYI");
            // Calls the facade directly on the test thread, with the action, source message id and
            // attachment flag set above.
            CoremailAPIFacadeImpl.getInstance(me).sendMessage(forward);
            say("forwarded; the Coremail server holds " + coremail.getDelivered().get(coremail.getDelivered().size() - 1));

            say("the system syncs the account's contacts and calendars");
            // The name and type must match the account the app registered, because the sync
            // adapters look up the app account by it.
            android.accounts.Account system = new android.accounts.Account("zhangsan@bralefen.cn", "cn.bralefen.app");
            // The first sync pulls the server's contacts and calendars into the stub providers.
            sync(system);
            System.out.println("  contacts: " + rows(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME));
            System.out.println("  events: " + rows(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE));
            say("the user adds an event to the Home calendar; the next sync sends it to the server");
            ContentValues event = new ContentValues();
            // Calendar id 1 is expected to be the Home calendar created by the first sync; end
            // minus start is 3,600,000 ms, one hour.
            event.put(CalendarContract.Events.CALENDAR_ID, 1);
            event.put(CalendarContract.Events.TITLE, "Review sales figures");
            event.put(CalendarContract.Events.DTSTART, 1798192800000L);
            event.put(CalendarContract.Events.DTEND, 1798196400000L);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
            // The second sync is expected to find the new local event and upload it, so it appears
            // under the Home calendar path on the server.
            sync(system);
            System.out.println("  server calendar Home: " + coremail.getDav().children("/dav/users/zhangsan/cas/home/"));

            say("the address book moves to 127.0.0.1:8766; the user sets it in the server settings and syncs again");
            // Entry 3 of the server settings opens the address book server screen; the path starts
            // from the address book's sliding menu.
            ActivityController<? extends Activity> gal = serverScreen(serverSettings(oab), 3);
            ((EditText) gal.get().findViewById(R.id.account_port)).setText("8766");
            show(gal.get(), "addressbook-server-moved");
            gal.pause().stop().destroy();
            // Counting calls before the sync means the printed difference only covers calls made
            // after the move.
            int oldCalls = coremail.getDav().getCalls().size();
            sync(system);
            System.out.println("  DAV calls: old server " + (coremail.getDav().getCalls().size() - oldCalls)
                    + ", moved server " + moved.getDav().getCalls().size());

            say("then Settings, where the user sets quiet time for the whole day");
            oab.findViewById(R.id.sliding_menu_setting).performClick();
            PreferenceActivity settings = (PreferenceActivity) follow(oab).get();
            // The click listener is invoked directly, with a null preference, in place of a tap.
            settings.findPreference("notification_preferences").getOnPreferenceClickListener().onPreferenceClick(null);
            ActivityController<? extends Activity> disturb = follow(settings);
            // Quiet time from 00:00 to 23:59 covers every minute but the last, so the notification
            // printed later is expected to fall inside it.
            PreferenceActivity quietTime = (PreferenceActivity) disturb.get();
            ((CheckBoxPreference) quietTime.findPreference("quiet_time_enabled")).setChecked(true);
            ((TimePickerPreference) quietTime.findPreference("quiet_time_starts")).setTime(0, 0);
            ((TimePickerPreference) quietTime.findPreference("quiet_time_ends")).setTime(23, 59);
            show(quietTime, "quiet-time");
            disturb.pause().stop().destroy();

            say("the user starts the app again: the splash saves the avatar, the mail screen's menu shows it");
            splash = Robolectric.buildActivity(SplashBralefen.class).setup().get();
            // The splash saves the avatar in the background, so the test polls for the file before
            // following to the mail screen.
            TestSupport.waitFor(() -> new File(me.getAvatarFilePath(RuntimeEnvironment.getApplication())).exists());
            mail = follow(splash).get();
            // The home item opens the sliding menu, whose header shows the saved avatar.
            shadowOf(mail).clickMenuItem(android.R.id.home);
            show(mail, "mail-menu-avatar");

            say("the user leaves the app and push stops; wangwu writes meanwhile; back in the app, push brings it");
            PushBralefen.stopService(RuntimeEnvironment.getApplication());
            // Takes any queued service starts right after the stop, so the push service is not run
            // again while the user is away.
            startPush();
            send("wangwu@bralefen.cn", "secret3", "zhangsan@bralefen.cn", "While you were away", "Sent while you were away.");
            // This queues a new start for the push service; the startPush call after it runs the
            // service so it can deliver what arrived meanwhile.
            PushBralefen.startService(RuntimeEnvironment.getApplication());
            startPush();
            // Four rows means the message sent while push was stopped has arrived.
            waitForRows(mail, 4);
            shadowOf(mail).clickMenuItem(android.R.id.home);
            show(mail, "mail-after-away");
            System.out.println("  notification in quiet time: " + notification());

            say("the mail server goes down; the user checks mail and the list says why");
            mailHost.stop();
            // The toast count is taken before the click, so only a toast raised by this check
            // satisfies the wait.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(mail).clickMenuItem(1);
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            System.out.println("  " + ShadowToast.getTextOfLatestToast());
        } finally {
            moved.stop();
            broker.stop();
            mailHost.stop();
            coremail.stop();
        }
    }

    /** The new-mail notification: its title and what its channel plays. */
    private static String notification() {
        // Reads the first of all notifications posted so far; with none, get(0) throws. Sound and
        // vibration are read from its channel, which is where such settings live for channel-based
        // notifications.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        NotificationChannel channel = manager.getNotificationChannel(shown.getChannelId());
        return shown.extras.getString(Notification.EXTRA_TITLE) + "; sound " + channel.getSound()
                + ", vibration " + channel.shouldVibrate();
    }

    /**
     * Runs the contacts adapter and then the calendar adapter synchronously on this thread, with
     * empty extras, no provider client and a fresh SyncResult that is not inspected.
     */
    private static void sync(android.accounts.Account system) {
        new CarddavAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(system, new android.os.Bundle(),
                ContactsContract.AUTHORITY, null, new android.content.SyncResult());
        new CaldavAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(system, new android.os.Bundle(),
                CalendarContract.AUTHORITY, null, new android.content.SyncResult());
    }

    private static java.util.List<String> rows(Uri uri, String column) {
        java.util.List<String> values = new java.util.ArrayList<String>();
        // Queries only the requested column; every row's value is collected in cursor order, and
        // an empty result gives an empty list.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column},
                null, null, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    private static void say(String text) {
        // The "-- " prefix marks narration, apart from "== " screen headings and the indented text
        // of the dumps.
        System.out.println("-- " + text);
    }

    private static void idle() {
        // Moves the main looper's clock forward 200 ms, running posted work and any delayed
        // messages that fall due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** From the sliding menu of the screen: the account list, then the account's server settings. */
    private ActivityController<? extends Activity> serverSettings(Activity screen) throws Exception {
        // R.id.edit in the sliding menu opens the account list.
        screen.findViewById(R.id.edit).performClick();
        Activity accounts = follow(screen).get();
        final View accountRow = ((ListView) accounts.findViewById(android.R.id.list)).getChildAt(0);
        // Acts like choosing item 1 from the context menu of the first account row. The overridden
        // getMenuInfo gives position 0, so the activity knows which account was picked.
        accounts.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(accountRow, 0, 0);
            }
        });
        return follow(accounts);
    }

    /** Opens the server screen of the given entry of the server settings. */
    private ActivityController<? extends Activity> serverScreen(ActivityController<? extends Activity> settings,
            int entry) throws Exception {
        ((PreferenceActivity) settings.get()).getPreferenceScreen().getPreference(entry)
                .getOnPreferenceClickListener().onPreferenceClick(null);
        // The entry index follows the order of the server settings screen: 0 is used for incoming
        // mail and 3 for the address book.
        return follow(settings.get());
    }

    /** Runs the push service that the app asked for. */
    private static void startPush() {
        Intent start;
        // Drains every queued service start. Only PushBralefen starts are run; any other queued
        // start is taken and dropped.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (PushBralefen.class.getName().equals(start.getComponent().getClassName())) {
                // Each start builds a new service instance and delivers the start intent with
                // flags 0 and start id 1.
                Robolectric.buildService(PushBralefen.class, start).create().get().onStartCommand(start, 0, 1);
            }
        }
    }

    private Activity openAgain(Activity activity) throws Exception {
        // A new instance of the same class with the same intent, so anything read at creation is
        // read again.
        return Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup().get();
    }

    private static void waitForRows(Activity mail, int rows) throws Exception {
        ListView list = (ListView) mail.findViewById(android.R.id.list);
        // Waits for at least the given number of rows, not an exact count, then idles so the list
        // can lay out the new rows.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
        idle();
    }

    /** A user sends a message with the Coremail web API, as its web mail would. */
    private static void send(String from, String password, String to, String subject, String text) throws Exception {
        // Always goes to the web API on port 8765, whatever server the account uses.
        String base = "http://127.0.0.1:8765/coremail/s?func=";
        // Login sends no cookie; the session cookie comes back from the server.
        HttpURLConnection login = post(base + "user:login&uid=" + from, null,
                "<object><string name=\"password\">" + password + "</string></object>");
        // Only the name=value part before the first ';' is kept as the cookie.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // The session id is read from var.sid in the login response.
        String sid = new org.json.JSONObject(read(login)).getJSONObject("var").getString("sid");
        // getResponseCode makes the request complete before send returns, so the delivery has
        // happened by the time the test starts waiting.
        post(base + "mbox:compose&sid=" + sid, cookie, "<object><object name=\"attrs\"><array name=\"to\"><string>"
                + to + "</string></array><string name=\"subject\">" + subject + "</string><string name=\"content\">"
                + text + "</string></object><string name=\"action\">deliver</string></object>").getResponseCode();
    }

    private static HttpURLConnection post(String url, String cookie, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput lets a body be written; the request goes out once a response header, body or
        // code is read.
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Reads the whole response body as UTF-8.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A file on the device, as the media store offers it to a picker. */
    private static Uri mediaFile(String name, String text) throws Exception {
        // The file's text is written to the app's cache directory first, because the media row
        // only points at it through _data.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", "text/plain");
        // Returns the URI of the row the media stub inserted, which is what a picker would hand
        // back.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.parse("content://media/external/file"), values);
    }

    /** Ticks the row of the address book that shows the name. */
    private static void check(Activity oab, String name) throws Exception {
        ListView list = ((PullToRefreshListView) oab.findViewById(R.id.oab_listview)).getRefreshableView();
        // Idles first, so the list has laid out its children before they are searched.
        idle();
        // Only rows currently laid out are searched, and every row showing the name is clicked, so
        // a repeated name would be ticked more than once.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.user_true_name);
            if (shown != null && name.equals(shown.getText().toString())) {
                list.getChildAt(i).findViewById(R.id.checkbox).performClick();
            }
        }
    }

    /** Taps the row of the address book that shows the name, once the list shows it. */
    static void tap(Activity oab, String name) throws Exception {
        ListView list = ((PullToRefreshListView) oab.findViewById(R.id.oab_listview)).getRefreshableView();
        // A one-element array lets the lambda record the position; -1 means not found yet.
        int[] position = {-1};
        TestSupport.waitFor(() -> {
            // Each poll scans the adapter's rows, which are Cursors, by their "name" column; if
            // several match, the last one wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Cursor && name.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("name")))) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // The click is made by adapter position with a null view.
        list.performItemClick(null, position[0], 0);
    }

    /** Starts the activity that the given one opens and shows it. */
    private ActivityController<? extends Activity> follow(Activity activity) throws Exception {
        // The next started intent is turned back into an activity by its component class name.
        // Building it with that intent keeps the extras the app put on it.
        Intent next = TestSupport.nextActivity(activity);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        // Every screen reached this way is dumped and saved under its class's simple name.
        show(controller.get(), controller.get().getClass().getSimpleName());
        return controller;
    }

    private void show(Activity activity, String name) throws Exception {
        // Idles first, so pending layout and posted work are finished before drawing.
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(root);
        // Uses at least 1 by 1 pixels, because a view that has not been laid out reports zero size
        // and a zero-sized bitmap cannot be created.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            print(dialog);
            Canvas canvas = new Canvas(bitmap);
            // A showing dialog is drawn centred on the screen's bitmap. For a 480 by 800 screen
            // and a 400 by 300 dialog, the canvas moves by (40, 250).
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // The ++step prefix keeps screenshots in order, and the parent folder is created on the
        // first call.
        File file = new File(String.format("target/screens/%02d-%s.png", ++step, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file.getPath() + ")");
    }

    private static void print(View view) {
        // Hidden or gone views return at once, so their whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets; other empty text views print nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : (view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "");
            if (shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
