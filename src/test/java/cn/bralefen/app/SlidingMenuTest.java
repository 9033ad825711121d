/*
 * Tests the sliding menu under Robolectric. The mail list shows an avatar PNG saved at the
 * account's avatar path. The settings screen's menu entries start the mail list, the address book
 * and the account list, and each one closes the settings screen. The mail screen's settings entry
 * opens the settings. Pressing back first opens the menu, and only a second press shows the exit
 * hint. Every test gets a freshly created account whose server URL points at a local port.
 */
package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {
    /**
     * Recreated before every test, so no test sees the account state left by another.
     */
    private Account account;

    @Before
    public void createAccount() {
        account = TestSupport.account(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8765/coremail/");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuShowsTheSavedAvatarUnderNativeGraphics() throws Exception {
        Bitmap saved = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.RED);
        // The file is written before the activity is built, so it already exists when setup drives
        // MessageList through its lifecycle and the assertions right after setup can see it.
        try (FileOutputStream out = new FileOutputStream(account.getAvatarFilePath(RuntimeEnvironment.getApplication()))) {
            saved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MessageList mail = Robolectric.buildActivity(MessageList.class).setup().get();
        // The casts require the avatar view to hold a BitmapDrawable; any other drawable fails the
        // test with a ClassCastException.
        Bitmap shown = ((BitmapDrawable) ((ImageView) mail.findViewById(R.id.avatar)).getDrawable()).getBitmap();
        // A width of 24 shows the saved image is displayed without scaling.
        assertEquals(24, shown.getWidth());
        // Pixel (12, 12) is the centre of the 24 by 24 image; exact equality with Color.RED only
        // holds if the colour survives the PNG round trip.
        assertEquals(Color.RED, shown.getPixel(12, 12));
    }

    /** Opens the settings, then its sliding menu, taps the entry and returns what it started. */
    private Intent tap(int entry) {
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // The toggle is looked up in the action bar's custom view because it is not part of the
        // activity's own layout.
        settings.getSupportActionBar().getCustomView().findViewById(R.id.toggle_sliding_menu).performClick();
        settings.findViewById(entry).performClick();
        // Every menu entry must close the settings screen as it navigates.
        assertTrue(settings.isFinishing());
        // Robolectric records started intents instead of running them; this returns the oldest one
        // not yet taken, or null if nothing was started.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void menuOpensMailAddressBookAndAccountList() {
        // Each call to tap builds a new settings screen, so the three checks share no activity
        // state.
        assertEquals(MessageList.class.getName(), tap(R.id.sliding_menu_email).getComponent().getClassName());
        Intent oab = tap(R.id.sliding_menu_oab);
        assertEquals(OabActivity.class.getName(), oab.getComponent().getClassName());
        // The address book is told it came from the account list, even though it was opened from
        // the settings screen.
        assertEquals(Accounts.class.getName(), oab.getStringExtra(OabActivity.FROM_ACTIVITY));
        assertEquals(Accounts.class.getName(), tap(R.id.edit).getComponent().getClassName());

        MessageList mail = Robolectric.buildActivity(MessageList.class).setup().get();
        // On the mail screen the settings entry sits directly in the activity layout, so no toggle
        // is clicked first.
        mail.findViewById(R.id.sliding_menu_setting).performClick();
        assertEquals(GlobalSettingsActivity.class.getName(),
                shadowOf(mail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOpensTheMenuAndThenShowsTheExitHint() {
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        settings.onBackPressed();
        // After the first back press the latest toast is still null, so that press only opened the
        // menu.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        settings.onBackPressed();
        // Only the second back press, with the menu already open, shows the press_to_exit text.
        assertEquals(settings.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
    }
}
