package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import cn.bralefen.app.activity.MessageCompose;
import cn.bralefen.app.activity.MessageList;
import cn.bralefen.app.activity.SplashBralefen;
import cn.bralefen.app.activity.setup.AccountSetupBasics;
import cn.bralefen.app.helper.Utility;
import cn.bralefen.app.search.LocalSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import stub.coremail.CoremailServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /** The port of R.string.url_server. */
    private static final int UPDATE_PORT = 8765;
    /**
     * Created fresh for every test and always stopped in stopServer, so the fixed port is free
     * again for the next test.
     */
    private CoremailServer server;

    @Before
    public void startServer() throws Exception {
        server = CoremailServer.start(UPDATE_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void splashWithoutAccountOpensAccountSetup() throws Exception {
        SplashBralefen splash = Robolectric.buildActivity(SplashBralefen.class).setup().get();
        // The version label is expected to read 1.0 under the test runtime.
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.app_version)).getText().toString());
        Intent next = TestSupport.nextActivity(splash);
        assertEquals(AccountSetupBasics.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashWithAccountOpensItsFolderAndRefreshesAvatar() throws Exception {
        final Account account = TestSupport.account(RuntimeEnvironment.getApplication(), server.getUrl());
        SplashBralefen splash = Robolectric.buildActivity(SplashBralefen.class).setup().get();
        Intent next = TestSupport.nextActivity(splash);
        assertEquals(MessageList.class.getName(), next.getComponent().getClassName());
        // The search travels as a Parcelable extra named "search"; it must name exactly the inbox
        // folder and exactly the one account created above.
        LocalSearch search = next.getParcelableExtra("search");
        assertEquals(Arrays.asList("INBOX"), search.getFolderNames());
        assertEquals(Arrays.asList(account.getUuid()), search.getAccountUuids());

        final String avatar = account.getAvatarFilePath(splash);
        // The avatar and the gender arrive through background work after setup returns, so the
        // condition is polled until the file exists and the gender reads "0".
        assertTrue(TestSupport.waitFor(() -> Utility.fileIsExists(avatar) && "0".equals(account.getGender())));
        // The push registration is polled on the server side and is expected to be recorded under
        // the account's user id.
        assertTrue(TestSupport.waitFor(() -> server.getPushRegistrations().contains("zhangsan")));
    }

    @Test
    public void composeLinkOpensCompose() throws Exception {
        TestSupport.account(RuntimeEnvironment.getApplication(), server.getUrl());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("coremail://new"));
        // Passing the link to buildActivity makes it the splash's getIntent, the way a tapped link
        // would start the app.
        SplashBralefen splash = Robolectric.buildActivity(SplashBralefen.class, link).setup().get();
        assertEquals(MessageCompose.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After forwarding to compose, the splash finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerVersionIsOfferedAndAPackageNotSignedLikeTheAppIsRefused() throws Exception {
        // External storage must report mounted, because the downloaded package is looked for under
        // getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server offers 1.10 and the installed version is 1.9. The offer only appears if
        // versions are compared part by part, because 10 is greater than 9. Read as decimal
        // numbers, 1.10 would be older than 1.9.
        server.getData().getJSONObject("update").put("version", "1.10");
        // Changes the installed versionName in the shadow package manager before the splash reads
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
        SplashBralefen splash = Robolectric.buildActivity(SplashBralefen.class).setup().get();
        // The version check runs in the background, so the test polls until an AlertDialog is the
        // latest dialog and is showing.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer's message is expected to be the two release-note lines joined by a newline.
        assertEquals("Faster address book\nBug fixes",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Confirming the offer starts the download.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = TestSupport.nextActivity(splash);
        // The downloaded package must exist under the external storage directory.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "bralefen-update.apk").exists());
        // With no account, the splash still moves on to account setup after the download.
        assertEquals(AccountSetupBasics.class.getName(), next.getComponent().getClassName());
        // After the setup intent is taken, nothing else was started, so no installer activity
        // followed the download.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
