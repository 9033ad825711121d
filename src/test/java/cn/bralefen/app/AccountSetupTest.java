package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bralefen.app.activity.MessageList;
import cn.bralefen.app.activity.setup.AccountSetupBasics;
import cn.bralefen.app.activity.setup.GalServerSettingActivity;
import cn.bralefen.app.dav.CaldavAdapter;
import cn.bralefen.app.dav.CarddavAdapter;
import cn.bralefen.app.syncdata.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.android.CalendarProviderStub;
import stub.android.ContactsProviderStub;
import stub.coremail.CoremailServer;

/**
 * Runs account setup against a local Coremail server and checks the saved app account, the system
 * account and the DAV sync targets. It also checks how bad input and unusable sites are refused.
 * Each test starts its own server and stops it afterwards, so calls recorded by one test never
 * reach another.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
    private CoremailServer server;

    @Before
    public void startServer() throws Exception {
        server = CoremailServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fills in the setup form and presses next, returning the activity so callers can check toasts
     * and the next started activity.
     */
    private AccountSetupBasics enter(String email, String password) {
        AccountSetupBasics setup = Robolectric.buildActivity(AccountSetupBasics.class).setup().get();
        ((EditText) setup.findViewById(R.id.account_email)).setText(email);
        ((EditText) setup.findViewById(R.id.account_password)).setText(password);
        ((EditText) setup.findViewById(R.id.account_site)).setText(server.getUrl().replace("/coremail/", ""));
        setup.findViewById(R.id.next).performClick();
        return setup;
    }

    @Test
    public void setupCreatesAccountAndSystemAccountThenOpensMail() throws Exception {
        AccountSetupBasics setup = enter("zhangsan@bralefen.cn", "secret1");
        Intent next = TestSupport.nextActivity(setup);
        assertEquals(MessageList.class.getName(), next.getComponent().getClassName());

        Account[] accounts = Preferences.getPreferences(setup).getAccounts();
        assertEquals(1, accounts.length);
        Account account = accounts[0];
        assertEquals("secret1", account.getPassword());
        // The GAL server keeps only scheme and host; the port is stored apart, as the next line
        // rebuilds.
        assertEquals("http://127.0.0.1", account.getGalServer());
        assertEquals(server.getUrl(), account.getGalServer() + ":" + account.getGalServerPort() + "/coremail/");
        // The '@' in the user name is written as %40 so that it cannot end the user part of the
        // URI.
        assertTrue(account.getPushMailUri().startsWith("tcp://PLAIN:zhangsan%40bralefen.cn:secret1@127.0.0.1:"));
        assertTrue(account.isCalendarSynchronized() && account.isContactSynchronized());

        // The system account must mirror the app account: same name and password, and the DAV
        // well-known URI in its user data.
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        android.accounts.Account[] system = manager.getAccountsByType(Constants.COREMAIL_ACCOUNT_TYPE);
        assertEquals(1, system.length);
        assertEquals("zhangsan@bralefen.cn", system[0].name);
        assertEquals("secret1", manager.getPassword(system[0]));
        assertEquals(account.getDavWellKnownUri(), manager.getUserData(system[0], Constants.DAV_WELL_KNOWN_URI));
    }

    @Test
    public void movingTheAddressBookServerMovesContactAndCalendarSync() throws Exception {
        // Stub providers let the contact and calendar sync adapters write somewhere during the
        // test.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        TestSupport.nextActivity(enter("zhangsan@bralefen.cn", "secret1"));
        Account account = Preferences.getPreferences(RuntimeEnvironment.getApplication()).getAccounts()[0];
        android.accounts.Account system = new android.accounts.Account("zhangsan@bralefen.cn", Constants.COREMAIL_ACCOUNT_TYPE);
        sync(system);
        // The first sync finds the CalDAV service on the original server through the well-known
        // path.
        assertTrue(server.getDav().getCalls().contains("GET /.well-known/caldav null"));

        // A second server on another port is the place the settings screen will move the account
        // to.
        CoremailServer moved = CoremailServer.start(0);
        try {
            ActivityController<GalServerSettingActivity> controller = Robolectric.buildActivity(GalServerSettingActivity.class,
                    GalServerSettingActivity.intentActionEditGalSettings(RuntimeEnvironment.getApplication(), account)).setup();
            View title = controller.get().getSupportActionBar().getCustomView();
            assertTrue(title.isShown());
            assertEquals(controller.get().getString(R.string.account_settings_gal_label),
                    ((TextView) title.findViewById(R.id.actionbar_preference_title)).getText().toString());
            String port = moved.getUrl().replaceAll(".*:(\\d+)/.*", "$1");
            ((EditText) controller.get().findViewById(R.id.account_port)).setText(port);
            controller.pause();
            // Checked only after pause, the step after which the test expects the edited port to
            // be stored in the GAL URI.
            assertEquals("http://PLAIN:zhangsan%40bralefen.cn:secret1@127.0.0.1:" + port + "/", account.getGalUri());

            int before = server.getDav().getCalls().size();
            sync(system);
            // The count staying the same shows the later sync made no call to the old server.
            assertEquals(before, server.getDav().getCalls().size());
            // Both the address book and the calendar PROPFINDs must now go to the moved server.
            assertTrue(moved.getDav().getCalls().stream().anyMatch(call -> call.startsWith("PROPFIND /dav/users/zhangsan/abs/default")));
            assertTrue(moved.getDav().getCalls().stream().anyMatch(call -> call.startsWith("PROPFIND /dav/users/zhangsan/cas/")));
        } finally {
            moved.stop();
        }
    }

    /**
     * Runs the contacts adapter and then the calendar adapter once, on the test thread.
     */
    private static void sync(android.accounts.Account system) {
        new CarddavAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(system, new Bundle(),
                ContactsContract.AUTHORITY, null, new SyncResult());
        new CaldavAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(system, new Bundle(),
                CalendarContract.AUTHORITY, null, new SyncResult());
    }

    @Test
    public void setupRefusesBadEmailAndUnknownOrDeadSites() throws Exception {
        // An invalid address is rejected with a toast at once, with no waiting.
        AccountSetupBasics setup = enter("not an address", "x");
        assertEquals(setup.getString(R.string.account_setup_invalid_email), ShadowToast.getTextOfLatestToast());

        setup = enter("nobody@bralefen.cn", "x");
        // setup is reassigned, so lambdas need a final copy of it; waitFor polls because the site
        // lookup answers later.
        final AccountSetupBasics first = setup;
        assertTrue(TestSupport.waitFor(() -> first.getString(R.string.account_setup_site_not_found)
                .equals(ShadowToast.getTextOfLatestToast())));

        setup = enter("chen@gone.bralefen.cn", "secret5");
        final AccountSetupBasics second = setup;
        assertTrue(TestSupport.waitFor(() -> second.getString(R.string.account_setup_site_not_usable)
                .equals(ShadowToast.getTextOfLatestToast())));
        // After a failed site check, the activity stays open, no account is saved and no next
        // activity is started.
        assertFalse(setup.isFinishing());
        assertEquals(0, Preferences.getPreferences(setup).getAccounts().length);
        assertEquals(null, shadowOf(setup).getNextStartedActivity());
    }
}
