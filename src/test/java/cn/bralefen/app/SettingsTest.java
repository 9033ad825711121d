/*
 * Robolectric tests for the settings screens: global and quiet-time preferences, the screens that
 * rebuild the incoming, outgoing, push and address-book server URIs, rescheduling of mail checks
 * when server settings are left, and account removal. Each test starts from one account made by
 * TestSupport with a fixed local server URL; no server is started, and the tests only read stored
 * values, intents and scheduling state. Screens are driven through their ActivityController, and
 * pausing or destroying a screen is the step that makes it store its values, so assertions come
 * only after that step.
 */
package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.View;

import cn.bralefen.app.activity.Accounts;
import cn.bralefen.app.activity.DisturbSettingActivity;
import cn.bralefen.app.activity.GlobalSettingsActivity;
import cn.bralefen.app.activity.setup.AccountSetupIncoming;
import cn.bralefen.app.activity.setup.AccountSetupOutgoing;
import cn.bralefen.app.activity.setup.GalServerSettingActivity;
import cn.bralefen.app.activity.setup.MailServerSettingsActivity;
import cn.bralefen.app.activity.setup.PushmailServerSettingActivity;
import cn.bralefen.app.mail.store.StorageManager;
import cn.bralefen.app.preferences.TimePickerPreference;
import cn.bralefen.app.service.CheckMailFacadeFactory;
import cn.bralefen.app.service.PushBralefen;
import cn.bralefen.app.syncdata.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Account account;

    @Before
    public void createAccount() {
        // A fixed URL is enough here, because no test in this class needs the server to answer.
        account = TestSupport.account(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8765/coremail/");
    }

    @Test
    public void globalSettingsAreSavedAndShownAgainAndLanguageRestartsTheScreen() throws Exception {
        // External storage is marked mounted before the screen is built, so choosing the external
        // storage provider happens with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<GlobalSettingsActivity> controller =
                Robolectric.buildActivity(GlobalSettingsActivity.class).setup();
        GlobalSettingsActivity settings = controller.get();
        CheckBoxPreference threaded = (CheckBoxPreference) settings.findPreference("threaded_view");
        threaded.setChecked(false);
        ListPreference storage = (ListPreference) settings.findPreference("local_storage_provider");
        choose(storage, StorageManager.EXTERNAL);
        ListPreference language = (ListPreference) settings.findPreference("language");
        choose(language, "zh");
        // The screen is paused, stopped and destroyed before any value is checked, since those
        // lifecycle steps write the changes.
        controller.pause().stop().destroy();

        // The language change makes the screen start itself again and finish.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(GlobalSettingsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertEquals("zh", Preferences.getPreferences(settings).getPreferences().getString("language", null));
        assertFalse(CoremailApp.isThreadedViewEnabled());
        assertEquals(StorageManager.EXTERNAL, account.getLocalStorageProviderId());

        // The screen rebuilt from the restart intent shows its title in the chosen language and
        // the values saved earlier.
        GlobalSettingsActivity again = Robolectric.buildActivity(GlobalSettingsActivity.class, restart).setup().get();
        assertEquals("语言", again.findPreference("language").getTitle().toString());
        assertFalse(((CheckBoxPreference) again.findPreference("threaded_view")).isChecked());
        assertEquals(again.getString(R.string.storage_external),
                again.findPreference("local_storage_provider").getSummary().toString());
    }

    /** As the list's dialog does on a choice. */
    private static void choose(ListPreference list, String value) {
        // The change listener must accept the value before it is stored, the same order
        // ListPreference follows when a dialog choice is made.
        assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, value));
        list.setValue(value);
    }

    @Test
    public void quietTimeIsKeptWhenTheListenerDeclinesToStoreIt() {
        ActivityController<DisturbSettingActivity> controller =
                Robolectric.buildActivity(DisturbSettingActivity.class).setup();
        DisturbSettingActivity screen = controller.get();
        ((CheckBoxPreference) screen.findPreference("quiet_time_enabled")).setChecked(true);
        TimePickerPreference starts = (TimePickerPreference) screen.findPreference("quiet_time_starts");
        // Setting the time updates the summary straight away, as hours and minutes in "HH:mm"
        // form.
        starts.setTime(22, 30);
        assertEquals("22:30", starts.getSummary().toString());
        controller.pause().stop().destroy();

        // Once the screen is destroyed, the time is held both in the app's static settings and in
        // the stored preferences under "quietTimeStarts".
        assertTrue(CoremailApp.getQuietTimeEnabled());
        assertEquals("22:30", CoremailApp.getQuietTimeStarts());
        assertEquals("22:30", Preferences.getPreferences(screen).getPreferences().getString("quietTimeStarts", null));
        DisturbSettingActivity again = Robolectric.buildActivity(DisturbSettingActivity.class).setup().get();
        assertEquals("22:30", again.findPreference("quiet_time_starts").getSummary().toString());
        assertEquals("22:30", ((TimePickerPreference) again.findPreference("quiet_time_starts")).getTime());
    }

    /**
     * Opens a screen for the given account through the "account" extra holding its UUID, and runs
     * it through create, start and resume.
     */
    private static <T extends android.app.Activity> ActivityController<T> edit(Class<T> screen, Account account) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("account", account.getUuid());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    @Test
    public void serverScreensRewriteIncomingOutgoingAndPushAddresses() {
        account.setPushMailUri("tcp://PLAIN:zhangsan%40bralefen.cn:secret1@127.0.0.1:6220/");
        ActivityController<AccountSetupIncoming> incoming = edit(AccountSetupIncoming.class, account);
        // The fields are filled from the account's incoming URI: port 143 and the password
        // "secret1".
        assertEquals("143", ((EditText) incoming.get().findViewById(R.id.account_port)).getText().toString());
        assertEquals("secret1", ((EditText) incoming.get().findViewById(R.id.account_password)).getText().toString());
        ((EditText) incoming.get().findViewById(R.id.account_port)).setText("3143");
        ((EditText) incoming.get().findViewById(R.id.account_password)).setText("new:pass");
        ((EditText) incoming.get().findViewById(R.id.account_check_interval)).setText("30");
        incoming.pause();
        // Pausing rebuilds the incoming URI from the fields; the colon in the new password is
        // escaped as %3A, and the same password goes to the system account manager.
        assertEquals("imap://PLAIN:zhangsan%40bralefen.cn:new%3Apass@127.0.0.1:3143", account.getStoreUri());
        assertEquals("new:pass", account.getPassword());
        assertEquals(30, account.getAutomaticCheckIntervalMinutes());
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        assertEquals("new:pass", manager.getPassword(manager.getAccountsByType(Constants.COREMAIL_ACCOUNT_TYPE)[0]));

        account.setTransportUri("smtp://PLAIN:zhangsan%40bralefen.cn:secret1@127.0.0.1:25");
        ActivityController<AccountSetupOutgoing> outgoing = edit(AccountSetupOutgoing.class, account);
        // The outgoing screen hides the check-interval field.
        assertEquals(View.GONE, outgoing.get().findViewById(R.id.account_check_interval).getVisibility());
        ((CheckBox) outgoing.get().findViewById(R.id.use_ssl)).setChecked(true);
        ((EditText) outgoing.get().findViewById(R.id.account_port)).setText("");
        outgoing.pause();
        // With SSL on and the port left empty, the scheme becomes smtp+ssl+ and the port defaults
        // to 465, while user and password stay the same.
        assertEquals("smtp+ssl+://PLAIN:zhangsan%40bralefen.cn:secret1@127.0.0.1:465", account.getTransportUri());

        ActivityController<PushmailServerSettingActivity> push = edit(PushmailServerSettingActivity.class, account);
        ((EditText) push.get().findViewById(R.id.account_server)).setText("push.bralefen.cn");
        ((EditText) push.get().findViewById(R.id.account_port)).setText("7220");
        push.pause();
        // Only host and port of the push URI change; scheme, credentials and the trailing slash
        // are kept.
        assertEquals("tcp://PLAIN:zhangsan%40bralefen.cn:secret1@push.bralefen.cn:7220/", account.getPushMailUri());

        account.setGalUri(null);
        // Pausing the address-book screen for an account without an address-book URI leaves it
        // null.
        edit(GalServerSettingActivity.class, account).pause();
        assertEquals(null, account.getGalUri());
    }

    @Test
    public void leavingServerSettingsSavesAndReschedulesMailChecks() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MailServerSettingsActivity.class)
                .putExtra("account", account.getUuid());
        ActivityController<MailServerSettingsActivity> controller =
                Robolectric.buildActivity(MailServerSettingsActivity.class, open).setup();
        account.setAutomaticCheckIntervalMinutes(15);
        // Services started during set-up are cleared, so the next started service can only come
        // from the pause.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Leaving the screen stores the 15-minute interval under the account UUID plus
        // ".automaticCheckIntervalMinutes", schedules mail checks and starts the push service.
        controller.pause();
        assertTrue(CheckMailFacadeFactory.getCheckMailFacade().isScheduled(account));
        assertEquals(15, Preferences.getPreferences(controller.get()).getPreferences()
                .getInt(account.getUuid() + ".automaticCheckIntervalMinutes", 0));
        assertEquals(PushBralefen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        controller.resume();
        // An interval of 0 removes the schedule when the screen is left again.
        account.setAutomaticCheckIntervalMinutes(0);
        controller.pause();
        assertFalse(CheckMailFacadeFactory.getCheckMailFacade().isScheduled(account));
    }

    @Test
    public void removingAnAccountRemovesItsSystemAccount() throws Exception {
        final AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        assertEquals(1, manager.getAccountsByType(Constants.COREMAIL_ACCOUNT_TYPE).length);
        Accounts list = Robolectric.buildActivity(Accounts.class).setup().get();
        assertEquals(1, list.getListView().getCount());
        final android.view.View row = list.getListView().getChildAt(0);
        // The item with id 2 is sent with context-menu info pointing at list position 0, the
        // account's row.
        list.onContextItemSelected(new RoboMenuItem(2) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        // Removal of the system account is polled because it completes asynchronously; afterwards
        // the stored accounts and the list are both empty.
        assertTrue(TestSupport.waitFor(() -> manager.getAccountsByType(Constants.COREMAIL_ACCOUNT_TYPE).length == 0));
        assertEquals(0, Preferences.getPreferences(list).getAccounts().length);
        assertEquals(0, list.getListView().getCount());
    }
}
