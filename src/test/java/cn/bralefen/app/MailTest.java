/*
 * Robolectric tests cover mail checks, the message list, push, sorting, swipe delete, threading
 * and notifications for one account. They run against a CoremailServer and a MailHost whose IMAP
 * listener uses a free port. deliver() builds MIME messages with rising sent dates and puts them
 * in the mailbox, and onServer() changes them through a separate IMAP session. check() runs
 * MessagingController.checkMail with a Recorder and waits for checkMailFinished. list() opens
 * MessageList on this account's INBOX, and subjects() reads the rows that are laid out. Push tests
 * start PushBralefen by hand next to a PushBroker on another free port, and tearDown stops the
 * mail host before the server.
 */
package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.bralefen.app.activity.MessageList;
import cn.bralefen.app.controller.MessagingController;
import cn.bralefen.app.controller.MessagingListener;
import cn.bralefen.app.fragment.MessageListFragment;
import cn.bralefen.app.fragment.MessageListFragment.SortType;
import cn.bralefen.app.mail.CertificateValidationException;
import cn.bralefen.app.mail.Folder;
import cn.bralefen.app.mail.store.ImapStore;
import cn.bralefen.app.search.LocalSearch;
import cn.bralefen.app.service.CheckMailFacadeFactory;
import cn.bralefen.app.service.PushBralefen;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import stub.coremail.CoremailServer;
import stub.coremail.MailHost;
import stub.coremail.PushBroker;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private static final String ME = "wangwu@bralefen.cn";
    /**
     * Store URI part without the port; each test appends the IMAP or push port. onServer logs in
     * with the same user and password.
     */
    private static final String LOGIN = "PLAIN:wangwu%40bralefen.cn:secret3@127.0.0.1:";
    private CoremailServer server;
    private MailHost mailHost;
    private Account account;
    private Context context;
    /**
     * Base for sent dates. Each delivery adds 60000 ms first, so every later message is one minute
     * newer and date order equals delivery order.
     */
    private long clock = 1700000000000L;

    /**
     * Binding port 0 makes the system choose an unused port. The socket is closed on return, so
     * the caller can bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = CoremailServer.start(0);
        // MailHost is attached to the server and listens on the free port, which the store URI
        // below names.
        mailHost = new MailHost(server, freePort());
        account = TestSupport.account(context, server.getUrl());
        account.setEmail(ME);
        // Replaces the store URI made by TestSupport so checks go to MailHost. Saving makes the
        // change visible to code that reads preferences.
        account.setStoreUri("imap://" + LOGIN + mailHost.getImapPort());
        account.save(Preferences.getPreferences(context));
    }

    @After
    public void tearDown() throws Exception {
        mailHost.stop();
        server.stop();
    }

    /**
     * Sender and recipient are fixed. With attachment set, the body is multipart: a text part and
     * a three-byte data.bin part; otherwise it is plain text.
     */
    private MimeMessage deliver(String subject, String messageId, String inReplyTo, boolean attachment) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("lisi@bralefen.cn", "李四"));
        message.setRecipient(jakarta.mail.Message.RecipientType.TO, new InternetAddress(ME));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date(clock += 60000));
        if (attachment) {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText("Body of " + subject, "UTF-8");
            MimeBodyPart file = new MimeBodyPart();
            file.setContent(new byte[] {1, 2, 3}, "application/octet-stream");
            file.setFileName("data.bin");
            multipart.addBodyPart(text);
            multipart.addBodyPart(file);
            message.setContent(multipart);
        } else {
            message.setText("Body of " + subject, "UTF-8");
        }
        // saveChanges writes a generated Message-ID, so the fixed id is set afterwards; set
        // before, it would be replaced.
        message.saveChanges();
        message.setHeader("Message-ID", messageId);
        // In-Reply-To is the only link between a reply and its original in the threading test.
        if (inReplyTo != null) {
            message.setHeader("In-Reply-To", inReplyTo);
        }
        mailHost.deliver(ME, message);
        return message;
    }

    /** Sets a flag, or deletes, on the server by the message's position, as another client would. */
    private void onServer(int index, Flags.Flag flag) throws Exception {
        // index is the IMAP message number, starting at 1 in delivery order. Closing with expunge
        // happens only for DELETED, so other flags are stored without removing anything.
        jakarta.mail.Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mailHost.getImapPort(), ME, "secret3");
        jakarta.mail.Folder inbox = store.getFolder("INBOX");
        inbox.open(jakarta.mail.Folder.READ_WRITE);
        inbox.getMessage(index).setFlag(flag, true);
        inbox.close(flag == Flags.Flag.DELETED);
        store.close();
    }

    /** Records what a check tells and waits for its end. */
    static class Recorder extends MessagingListener {
        /**
         * Synchronized and volatile fields let callbacks from the controller's threads be read
         * safely by the polling test thread.
         */
        final List<String> newUids = Collections.synchronizedList(new ArrayList<String>());
        final List<String> removedUids = Collections.synchronizedList(new ArrayList<String>());
        volatile String failure;
        volatile boolean done;
        /**
         * Starts at -1, so a sync that never reported its end can be told apart from one that
         * found zero new messages.
         */
        volatile int numNew = -1;

        @Override
        public void synchronizeMailboxNewMessage(Account account, String folder, String uid) {
            newUids.add(uid);
        }

        @Override
        public void synchronizeMailboxRemovedMessage(Account account, String folder, String uid) {
            removedUids.add(uid);
        }

        @Override
        public void synchronizeMailboxFinished(Account account, String folder, int total, int numNewMessages) {
            numNew = numNewMessages;
        }

        @Override
        public void synchronizeMailboxFailed(Account account, String folder, String message) {
            failure = message;
        }

        @Override
        public void checkMailFinished(Context context, Account account) {
            // Only this callback ends check()'s wait; a failed sync records its message but does
            // not set done.
            done = true;
        }
    }

    private Recorder check() throws Exception {
        final Recorder recorder = new Recorder();
        // The wait below covers a check that completes on another thread; its results arrive only
        // through the recorder.
        MessagingController.getInstance(RuntimeEnvironment.getApplication()).checkMail(context, account, true, false, recorder);
        assertTrue(TestSupport.waitFor(() -> recorder.done));
        return recorder;
    }

    private ActivityController<MessageList> list() {
        // The search is limited to this account's INBOX and passed to MessageList in the search
        // extra.
        LocalSearch search = new LocalSearch("INBOX");
        search.addAllowedFolder("INBOX");
        search.addAccountUuid(account.getUuid());
        Intent intent = new Intent(context, MessageList.class).putExtra("search", search);
        return Robolectric.buildActivity(MessageList.class, intent).setup();
    }

    private static MessageListFragment fragment(MessageList list) {
        return (MessageListFragment) list.getSupportFragmentManager().findFragmentById(R.id.message_list_container);
    }

    private static List<String> subjects(MessageList list) {
        // Runs the main looper for 100 ms so the list has loaded. Only rows that are laid out as
        // children are read, not the whole adapter.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ListView view = fragment(list).getListView();
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++) {
            subjects.add(((TextView) view.getChildAt(i).findViewById(R.id.subject)).getText().toString());
        }
        return subjects;
    }

    @Test
    public void checkFetchesNewestFirstAndThenNothingNewAndDropsWhatTheServerDeleted() throws Exception {
        deliver("one", "<1@x>", null, false);
        deliver("two", "<2@x>", null, false);
        deliver("three", "<3@x>", null, false);
        Recorder first = check();
        // UIDs follow delivery order, 1 to 3, and new messages are reported newest first.
        assertEquals(Arrays.asList("3", "2", "1"), first.newUids);
        assertEquals(3, first.numNew);
        assertEquals(Arrays.asList("three", "two", "one"), subjects(list().get()));

        // A second check with no server change reports zero new messages.
        assertEquals(0, check().numNew);

        // Message number 2 is deleted and expunged in another session, so the next check must
        // report UID 2 as removed and the list must lose "two".
        onServer(2, Flags.Flag.DELETED);
        Recorder third = check();
        assertEquals(Arrays.asList("2"), third.removedUids);
        assertEquals(Arrays.asList("three", "one"), subjects(list().get()));
    }

    @Test
    public void wrongPasswordAndBadCertificateAreReported() throws Exception {
        account.setStoreUri("imap://PLAIN:wangwu%40bralefen.cn:wrong@127.0.0.1:" + mailHost.getImapPort());
        MessageList list = list().get();
        // Clicks menu item 1 with a wrong password stored. A toast must appear and begin with
        // "Authentication failed".
        shadowOf(list).clickMenuItem(1);
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Authentication failed"));

        // Opens imap+ssl+ on the next port number; validation must fail with a
        // CertificateValidationException that needs user attention, not connect.
        Folder folder = new ImapStore("imap+ssl+://" + LOGIN
                + (mailHost.getImapPort() + 1)).getFolder("INBOX");
        try {
            folder.open();
            throw new AssertionError("an untrusted certificate was accepted");
        } catch (CertificateValidationException e) {
            assertTrue(e.needsUserAttention());
        }
    }

    @Test
    public void aNewStartOfTheAppSchedulesTheChecksOfAnAccountWithAnInterval() {
        account.setAutomaticCheckIntervalMinutes(15);
        account.save(Preferences.getPreferences(context));
        // Not scheduled before the start; running the application's onCreate again must schedule
        // checks for an account with a saved interval.
        assertFalse(CheckMailFacadeFactory.getCheckMailFacade().isScheduled(account));
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(CheckMailFacadeFactory.getCheckMailFacade().isScheduled(account));
    }

    @Test
    public void pushTriggersACheckAndClearsTheRetainedMessageAndALostConnectionReconnects() throws Exception {
        int port = freePort();
        PushBroker broker = new PushBroker(server, port);
        account.setPushMailUri("tcp://" + LOGIN + port + "/");
        account.save(Preferences.getPreferences(context));
        PushBralefen.startService(context);
        // startService only records the intent under Robolectric. The test builds the service and
        // delivers that intent itself.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        PushBralefen service = Robolectric.buildService(PushBralefen.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        String topic = PushBroker.TOPIC_BASE + ME;
        try {
            deliver("pushed", "<p@x>", null, false);
            // Waits a second before announcing, so the announcement comes after the service has
            // had time to connect.
            Thread.sleep(1000);
            broker.announce(ME, "new mail");
            // The service must publish a retained message on the account's topic, matched through
            // the broker's record of what it received.
            assertTrue(TestSupport.waitFor(() -> broker.getPublished().contains(topic + " retained ")));
            assertTrue(TestSupport.waitFor(() -> subjects(list().get()).equals(Arrays.asList("pushed"))));
        } finally {
            broker.stop();
        }
        // Stopping the broker drops the connection. The service must then schedule an alarm whose
        // saved intent carries the reconnect action.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertTrue(TestSupport.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));
        ShadowAlarmManager.ScheduledAlarm reconnect = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals("cn.bralefen.action.PUSH.RECONNECT",
                shadowOf(reconnect.operation).getSavedIntent().getAction());

        deliver("while away", "<w@x>", null, false);
        PushBroker again = new PushBroker(server, port);
        try {
            again.announce(ME, "new mail");
            // The alarm's saved intent is fed straight into onStartCommand. After reconnecting,
            // the new broker's announcement must bring in the mail delivered while away.
            service.onStartCommand(shadowOf(reconnect.operation).getSavedIntent(), 0, 2);
            assertTrue(TestSupport.waitFor(() -> subjects(list().get()).contains("while away")));
        } finally {
            again.stop();
        }
    }

    @Test
    public void anAccountWithoutItsOwnPushLoginDoesNotConnect() throws Exception {
        int port = freePort();
        PushBroker broker = new PushBroker(server, port);
        Preferences preferences = Preferences.getPreferences(context);
        account.setPushMailUri("tcp://" + LOGIN + port + "/");
        account.save(preferences);
        Account other = preferences.newAccount();
        other.setEmail("lisi@bralefen.cn");
        // This second account's push URI has no login part. Only the first account may connect, so
        // its topic must be cleared exactly once.
        other.setPushMailUri("tcp://127.0.0.1:" + port + "/");
        other.save(preferences);
        PushBralefen.startService(context);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PushBralefen.class, start).create().get().onStartCommand(start, 0, 1);
        String cleared = PushBroker.TOPIC_BASE + ME + " retained ";
        try {
            Thread.sleep(1000);
            broker.announce(ME, "new mail");
            assertTrue(TestSupport.waitFor(() -> broker.getPublished().contains(cleared)));
            Thread.sleep(1000);
            // A second retained clear on the same topic would mean a second connection had been
            // made.
            assertEquals(1, Collections.frequency(broker.getPublished(), cleared));
        } finally {
            broker.stop();
        }
    }

    @Test
    public void listSortsByEachComparatorBothWays() throws Exception {
        deliver("A", "<a@x>", null, false);
        deliver("B", "<b@x>", null, false);
        deliver("C", "<c@x>", null, true);
        // Message 2, "B", becomes seen and flagged; only "C" has an attachment.
        onServer(2, Flags.Flag.SEEN);
        onServer(2, Flags.Flag.FLAGGED);
        check();
        MessageList list = list().get();
        // Default order is newest first.
        assertEquals(Arrays.asList("C", "B", "A"), subjects(list));
        MessageListFragment fragment = fragment(list);
        // Each repeated changeSort with the same type reverses the direction, while ties stay
        // newest first. Unread first gives C, A, B, and the second call puts the read B first.
        fragment.changeSort(SortType.UNREAD);
        assertEquals(Arrays.asList("C", "A", "B"), subjects(list));
        fragment.changeSort(SortType.UNREAD);
        assertEquals(Arrays.asList("B", "C", "A"), subjects(list));
        // Flagged first puts B on top; the second call moves it to the bottom.
        fragment.changeSort(SortType.FLAGGED);
        assertEquals(Arrays.asList("B", "C", "A"), subjects(list));
        fragment.changeSort(SortType.FLAGGED);
        assertEquals(Arrays.asList("C", "A", "B"), subjects(list));
        // With attachment first, C comes first, and the second call moves it last.
        fragment.changeSort(SortType.ATTACHMENT);
        assertEquals(Arrays.asList("C", "B", "A"), subjects(list));
        fragment.changeSort(SortType.ATTACHMENT);
        assertEquals(Arrays.asList("B", "A", "C"), subjects(list));
    }

    /**
     * Sends one down and one up event, with no moves between and y fixed at 10, so only the x
     * distance decides whether the row opens.
     */
    private static void swipe(View row, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void swipeOpensOneRowMenuAndDeleteAsksThenRemovesHereAndOnTheServer() throws Exception {
        deliver("keep", "<k@x>", null, false);
        deliver("drop", "<d@x>", null, false);
        check();
        MessageList list = list().get();
        subjects(list);
        ListView view = fragment(list).getListView();
        View first = view.getChildAt(0);
        View second = view.getChildAt(1);
        // A 50 px swipe leaves the row closed and a 100 px one opens it. Opening the second row
        // must close the first, so at most one menu is open.
        swipe(first, 200, 150);
        assertEquals(0, first.getScrollX());
        swipe(first, 200, 100);
        assertTrue(first.getScrollX() > 0);
        swipe(second, 200, 100);
        assertEquals(0, first.getScrollX());
        assertTrue(second.getScrollX() > 0);

        // Delete first asks for confirmation in a dialog. The positive button removes the row from
        // the list at once.
        first.findViewById(R.id.delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.dialog_confirm_delete_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("keep"), subjects(list));
        // The server side is polled: the mailbox must go from two messages to one, keeping "keep".
        assertTrue(TestSupport.waitFor(() -> mailHost.getGreenMail().getReceivedMessagesForDomain(ME).length == 1));
        assertEquals("keep", mailHost.getGreenMail().getReceivedMessagesForDomain(ME)[0].getSubject());
    }

    @Test
    public void conversationViewGroupsAReplyWithItsOriginal() throws Exception {
        deliver("Plan", "<plan@x>", null, false);
        deliver("Other", "<other@x>", null, false);
        deliver("Re: Plan", "<re@x>", "<plan@x>", false);
        check();
        // In threaded view, the reply and its original form one row under the newest subject with
        // a count of 2; with threading off, all three rows show, newest first.
        assertEquals(Arrays.asList("Re: Plan (2)", "Other"), subjects(list().get()));
        CoremailApp.setThreadedViewEnabled(false);
        assertEquals(Arrays.asList("Re: Plan", "Other", "Plan"), subjects(list().get()));
    }

    @Test
    public void newMailIsSilentInQuietTime() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver("loud", "<l@x>", null, false);
        check();
        Notification loud = shadowOf(manager).getAllNotifications().get(0);
        // Outside quiet time, the notification asks for the default sound, and its channel has a
        // sound and vibrates.
        assertTrue((loud.defaults & Notification.DEFAULT_SOUND) != 0);
        assertNotNull(manager.getNotificationChannel(loud.getChannelId()).getSound());
        assertTrue(manager.getNotificationChannel(loud.getChannelId()).shouldVibrate());

        manager.cancelAll();
        CoremailApp.setQuietTimeEnabled(true);
        // A window from 00:00 to 23:59 puts the check inside quiet time.
        CoremailApp.setQuietTimeStarts("00:00");
        CoremailApp.setQuietTimeEnds("23:59");
        deliver("quiet", "<q@x>", null, false);
        check();
        // After cancelAll, the first notification is the one for the quiet delivery.
        Notification quiet = shadowOf(manager).getAllNotifications().get(0);
        assertFalse((quiet.defaults & Notification.DEFAULT_SOUND) != 0);
        NotificationChannel channel = manager.getNotificationChannel(quiet.getChannelId());
        // Its channel must have no sound and no vibration, because channel settings decide sound
        // and vibration on newer Android versions.
        assertEquals(null, channel.getSound());
        assertFalse(channel.shouldVibrate());
    }
}
