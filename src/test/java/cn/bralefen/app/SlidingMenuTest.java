package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.bralefen.app.activity.Accounts;
import cn.bralefen.app.activity.GlobalSettingsActivity;
import cn.bralefen.app.activity.MessageList;
import cn.bralefen.app.activity.OabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {
    @Before
    public void createAccount() {
        TestSupport.account(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8765/coremail/");
    }

    /** Opens the settings, then its sliding menu, taps the entry and returns what it started. */
    private Intent tap(int entry) {
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        settings.getSupportActionBar().getCustomView().findViewById(R.id.toggle_sliding_menu).performClick();
        settings.findViewById(entry).performClick();
        assertTrue(settings.isFinishing());
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void menuOpensMailAddressBookAndAccountList() {
        assertEquals(MessageList.class.getName(), tap(R.id.sliding_menu_email).getComponent().getClassName());
        Intent oab = tap(R.id.sliding_menu_oab);
        assertEquals(OabActivity.class.getName(), oab.getComponent().getClassName());
        assertEquals(Accounts.class.getName(), oab.getStringExtra(OabActivity.FROM_ACTIVITY));
        assertEquals(Accounts.class.getName(), tap(R.id.edit).getComponent().getClassName());

        MessageList mail = Robolectric.buildActivity(MessageList.class).setup().get();
        mail.findViewById(R.id.sliding_menu_setting).performClick();
        assertEquals(GlobalSettingsActivity.class.getName(),
                shadowOf(mail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOpensTheMenuAndThenShowsTheExitHint() {
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        settings.onBackPressed();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        settings.onBackPressed();
        assertEquals(settings.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
    }
}
