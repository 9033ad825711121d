/*
 * Robolectric tests drive the MessageCompose screen and the CoremailAPIFacade against a
 * CoremailServer that is started for each test on a system-chosen port, then check what that
 * server records as delivered. UI tests build the screen with compose(), fill fields with type()
 * and finish with sent(). sent() clicks send, waits for the activity to close and returns the only
 * delivered message as a map. The other tests call the facade directly to cover session expiry,
 * failed logins, reply and forward preparation, and the address parser. setUp must run before any
 * helper, because the account is built from the server's URL, and stopServer releases the port
 * after each test.
 */
package cn.bralefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bralefen.app.activity.MessageCompose;
import cn.bralefen.app.activity.OabActivity;
import cn.bralefen.app.mail.AttachmentInfo;
import cn.bralefen.app.mail.ComposeInfo;
import cn.bralefen.app.mail.FlexAddressParser;
import cn.bralefen.helper.ContactsBralefenSdk5p;
import cn.bralefen.helper.CoremailAPIFacade;
import cn.bralefen.helper.CoremailAPIFacadeImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.android.MediaProviderStub;
import stub.coremail.CoremailServer;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    private CoremailServer server;
    /**
     * Account made by TestSupport for this server's URL. Its UUID goes into every compose intent,
     * and its GAL URI is reused by the second account.
     */
    private Account account;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so the URL is known only after start; the
        // account must therefore be created after this line.
        server = CoremailServer.start(0);
        account = TestSupport.account(context, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() takes the activity through its whole start-up so its views exist before typing. The
     * caller's action and data stay on the intent; only the target class and the account extra are
     * added, which is how the mailto test passes its link.
     */
    private MessageCompose compose(Intent intent) {
        return Robolectric.buildActivity(MessageCompose.class,
                intent.setClass(context, MessageCompose.class).putExtra("account", account.getUuid())).setup().get();
    }

    /**
     * Sets the text directly, with no key events; an id whose view is not an EditText throws
     * ClassCastException.
     */
    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Fails unless three things hold: the send click makes the activity finish within
     * TestSupport.waitFor's limit, the latest toast is the sent text, and the server holds exactly
     * one delivery. The returned map uses the server's keys: to, cc, subject, content, from and
     * attachments.
     */
    private Map<String, Object> sent(MessageCompose compose) throws Exception {
        compose.findViewById(R.id.send).performClick();
        assertTrue(TestSupport.waitFor(() -> compose.isFinishing()));
        assertEquals(compose.getString(R.string.compose_sent), ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> delivered = server.getDelivered();
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    @Test
    public void sendsOneMessageToTwoTypedRecipients() throws Exception {
        MessageCompose compose = compose(new Intent());
        // The first display name holds a comma inside quotes, so the parser must not split there:
        // two recipients are expected, not three.
        type(compose, R.id.to, "\"Chen, Er\" <chener@bralefen.cn>, 李四 <lisi@bralefen.cn>");
        // After Java unescaping, the typed cc name contains backslash-escaped quotes; the
        // delivered form below keeps the inner quotes and drops the backslashes.
        type(compose, R.id.cc, "\"Ann \\\"Boss\\\" Lee\" <ann@bralefen.cn>, wangwu@bralefen.cn");
        type(compose, R.id.subject, "Plan");
        type(compose, R.id.message_content, "See you\nat noon");
        Map<String, Object> message = sent(compose);
        // Delivered addresses are re-quoted with no space before the angle bracket, including the
        // name that was typed without quotes.
        assertEquals(Arrays.asList("\"Chen, Er\"<chener@bralefen.cn>", "\"李四\"<lisi@bralefen.cn>"), message.get("to"));
        assertEquals(Arrays.asList("\"Ann \"Boss\" Lee\"<ann@bralefen.cn>", "wangwu@bralefen.cn"), message.get("cc"));
        assertEquals("Plan", message.get("subject"));
        // Each newline becomes <br> and one more <br> closes the last line, so two typed lines
        // give two <br> tags.
        assertEquals("See you<br>at noon<br>", message.get("content"));
        // The sender is recorded as the bare login name of the account, not a full address.
        assertEquals("zhangsan", message.get("from"));
    }

    @Test
    public void recipientsComeFromTheAddressBookAndFromMailtoLinks() {
        MessageCompose compose = compose(new Intent());
        // The address-book button must start OabActivity for a result; the test answers with a
        // list under OabActivity.EMAILS.
        compose.findViewById(R.id.add_recipients).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(OabActivity.class.getName(), pick.intent.getComponent().getClassName());
        ArrayList<String> emails = new ArrayList<String>(Arrays.asList("张三 <zhangsan@bralefen.cn>", "李四 <lisi@bralefen.cn>"));
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(OabActivity.EMAILS, emails));
        // Each returned entry is appended to To as typed, followed by a comma and a space, so the
        // field ends with a separator ready for more input.
        assertEquals("张三 <zhangsan@bralefen.cn>, 李四 <lisi@bralefen.cn>, ",
                ((TextView) compose.findViewById(R.id.to)).getText().toString());

        // An ACTION_SENDTO mailto link pre-fills To in the same format, with the trailing
        // separator.
        MessageCompose mailto = compose(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:Alice Smith <alice@example.com>")));
        assertEquals("Alice Smith <alice@example.com>, ", ((TextView) mailto.findViewById(R.id.to)).getText().toString());
    }

    /** A file on the device, as the media store offers it to a picker. */
    private Uri mediaFile(String name, String text) throws Exception {
        // The provider is registered on every call, so a test may call this more than once. The
        // file is written to the cache dir, and the inserted row's _data points at it. _size is
        // the byte count, for example 17 for "quarterly numbers".
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", "text/plain");
        return context.getContentResolver().insert(Uri.parse("content://media/external/file"), values);
    }

    @Test
    public void recipientCompletionWithoutDeviceContactsStillListsTheAddressBook() {
        // No device contacts are inserted, so the matching row with an e-mail DATA1 column can
        // only come from the server's address book.
        Cursor found = new ContactsBralefenSdk5p(context).searchContacts("lisi");
        assertTrue(found.moveToFirst());
        assertEquals("lisi@bralefen.cn", found.getString(found.getColumnIndex(Email.DATA1)));
    }

    @Test
    public void anAttachmentIsUploadedAndDelivered() throws Exception {
        // Created before the screen opens, so the picker result below refers to a row that already
        // exists.
        Uri picked = mediaFile("report.txt", "quarterly numbers");

        MessageCompose compose = compose(new Intent());
        type(compose, R.id.to, "lisi@bralefen.cn");
        // Attach must launch an ACTION_GET_CONTENT picker. The reply carries only the URI, so the
        // screen must read the name and size from the provider row.
        compose.findViewById(R.id.attach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The attachment label is the display name plus the size in bytes: "quarterly numbers" is
        // 17 UTF-8 bytes, giving 17B.
        assertEquals("report.txt (17B)",
                ((TextView) ((LinearLayout) compose.findViewById(R.id.attachments)).getChildAt(0)).getText().toString());

        Map<String, Object> message = sent(compose);
        // The server keeps each attachment as a map with fileName and the raw data bytes, which
        // must equal the bytes written to the file.
        Map<?, ?> attachment = (Map<?, ?>) ((List<?>) message.get("attachments")).get(0);
        assertEquals("report.txt", attachment.get("fileName"));
        assertArrayEquals("quarterly numbers".getBytes("UTF-8"), (byte[]) attachment.get("data"));
    }

    @Test
    public void noRecipientIsRefusedAndAFailedSendKeepsTheDraft() throws Exception {
        MessageCompose compose = compose(new Intent());
        type(compose, R.id.subject, "Nobody");
        // With only a subject, sending is refused on the device with the no-recipient toast, and
        // the activity stays open.
        compose.findViewById(R.id.send).performClick();
        assertEquals(compose.getString(R.string.compose_no_recipient), ShadowToast.getTextOfLatestToast());

        // Stopping the server makes the next send fail on the network. The screen must then keep
        // its draft, so it stays open and the typed subject is unchanged.
        server.stop();
        type(compose, R.id.to, "lisi@bralefen.cn");
        compose.findViewById(R.id.send).performClick();
        // The failure toast comes from work that ends later, so it is polled instead of read at
        // once.
        assertTrue(TestSupport.waitFor(() -> compose.getString(R.string.compose_send_failed)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(compose.isFinishing());
        assertEquals("Nobody", ((TextView) compose.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void aRefusedSessionLogsInAgainAndSends() throws Exception {
        // queryOab logs in through the shared facade instance and must succeed with S_OK.
        // expireSessions then makes the server refuse that session, so the later send has to log
        // in again.
        CoremailAPIFacade facade = CoremailAPIFacadeImpl.getInstance(account);
        assertEquals("S_OK", facade.queryOab("lisi").getString("code"));
        server.expireSessions();
        MessageCompose compose = compose(new Intent());
        type(compose, R.id.to, "lisi@bralefen.cn");
        sent(compose);
        // Exactly two logins are allowed: the first for queryOab and one after the refusal. More
        // would mean repeated retries.
        assertEquals(2, java.util.Collections.frequency(server.getCalls(), "user:login"));
    }

    @Test
    public void aReplyWhoseLoginFailsAndAnUploadRefusedAfterLoginAreFailedSends() throws Exception {
        // A wrong password in the store URI makes login fail, so a reply with a valid recipient
        // still returns false.
        account.setStoreUri("imap://PLAIN:zhangsan%40bralefen.cn:wrong@127.0.0.1:143");
        ComposeInfo reply = new ComposeInfo();
        reply.setAction(ComposeInfo.Action.Reply);
        reply.setActionMid("1");
        reply.setTo(new String[] {"lisi@bralefen.cn"});
        assertFalse(CoremailAPIFacadeImpl.getInstance(account).sendMessage(reply));

        // With the working password back, login succeeds. The send then refers to a draft id the
        // server does not know, and its attachment upload must be refused.
        account.setStoreUri("imap://PLAIN:zhangsan%40bralefen.cn:secret1@127.0.0.1:143");
        ComposeInfo gone = new ComposeInfo();
        gone.setTo(new String[] {"lisi@bralefen.cn"});
        gone.setId("no-such-draft");
        gone.setAttachments(new AttachmentInfo[] {new AttachmentInfo("a.txt", "text/plain", 3, mediaFile("a.txt", "abc"))});
        assertFalse(CoremailAPIFacadeImpl.getInstance(account).sendMessage(gone));
        // Neither failed send may leave a delivery on the server.
        assertTrue(server.getDelivered().isEmpty());
    }

    @Test
    public void theAddressParserGivesTheNameAddressOrUserOfEachEntry() {
        // One quoted name that holds a comma and escaped quotes, followed by a bare address.
        FlexAddressParser parser = new FlexAddressParser("\"Lee, \\\"Ann\\\"\" <ann@x.cn>, bob@x.cn");
        // parseForFull(true) gives the unescaped name and the address for a named entry, and only
        // the address for a bare entry.
        assertEquals("[[Lee, \"Ann\", ann@x.cn], [bob@x.cn]]", Arrays.deepToString(parser.parseForFull(true).toArray()));
        assertEquals("[[Lee, \"Ann\"], [bob@x.cn]]", Arrays.deepToString(parser.parse(true, FlexAddressParser.NAME).toArray()));
        // With false, the ADDR field keeps its angle brackets, while the bare entry comes back
        // unchanged.
        assertEquals("[[<ann@x.cn>], [bob@x.cn]]", Arrays.deepToString(parser.parse(false, FlexAddressParser.ADDR).toArray()));
        // USER gives the part of each address before the @ sign.
        assertEquals("[[ann], [bob]]", Arrays.deepToString(parser.parse(true, FlexAddressParser.USER).toArray()));
    }

    @Test
    public void replyAndForwardArePreparedFromTheOriginal() throws Exception {
        ComposeInfo original = new ComposeInfo();
        original.setTo(new String[] {"zhangsan@bralefen.cn"});
        original.setSubject("Original");
        original.setContent("first words");
        // The original is sent from a second account, so it lands on the server with its own id
        // and its attachment.
        original.setAttachments(new AttachmentInfo[] {new AttachmentInfo("plan.txt", "text/plain", 8, mediaFile("plan.txt", "the plan"))});
        CoremailAPIFacade lisi = CoremailAPIFacadeImpl.getInstance(lisi());
        assertTrue(lisi.sendMessage(original));
        // The server's id for that first delivery, used as the action message id for both the
        // reply and the forward.
        String mid = (String) server.getDelivered().get(0).get("id");

        // Reply and Forward get the same setup, and only Forward keeps attachments. Deliveries at
        // index 1 and 2 are therefore the reply and the forward, in that order.
        for (ComposeInfo.Action action : new ComposeInfo.Action[] {ComposeInfo.Action.Reply, ComposeInfo.Action.Forward}) {
            ComposeInfo reply = new ComposeInfo();
            reply.setAction(action);
            reply.setActionMid(mid);
            // This prefix goes before each quoted line of the original. The check below strips it
            // before comparing the body.
            reply.setQuoteHTMLStart("&gt; ");
            reply.setQuoteHTMLBody(true);
            reply.setTo(new String[] {"wangwu@bralefen.cn"});
            reply.setContent("my answer");
            reply.setWithAttachment(action == ComposeInfo.Action.Forward);
            assertTrue(CoremailAPIFacadeImpl.getInstance(account).sendMessage(reply));
            // getOriginContent is filled in during sendMessage, so a match proves the original
            // body was fetched: "first words" plus the <br> added when it was sent.
            assertEquals("first words<br>", reply.getOriginContent().replace("&gt; ", ""));
        }
        Map<String, Object> last = server.getDelivered().get(2);
        // The forward's content is the new text, then an empty line, then the quoted original with
        // its prefix.
        assertEquals("my answer<br><br>&gt; first words<br>", last.get("content"));
        // The reply carries no attachments because withAttachment was false for it.
        assertTrue(((List<?>) server.getDelivered().get(1).get("attachments")).isEmpty());
        Map<?, ?> kept = (Map<?, ?>) ((List<?>) last.get("attachments")).get(0);
        assertEquals("plan.txt", kept.get("fileName"));
        assertArrayEquals("the plan".getBytes("UTF-8"), (byte[]) kept.get("data"));
    }

    /**
     * Creates and saves a second account with its own login but the same GAL URI, so both accounts
     * use the same server.
     */
    private Account lisi() {
        Preferences preferences = Preferences.getPreferences(context);
        Account lisi = preferences.newAccount();
        lisi.setEmail("lisi@bralefen.cn");
        lisi.setStoreUri("imap://PLAIN:lisi%40bralefen.cn:secret2@127.0.0.1:143");
        lisi.setGalUri(account.getGalUri());
        lisi.save(preferences);
        return lisi;
    }
}
