package cn.bralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.bralefen.app.activity.SplashBralefen;
import cn.bralefen.app.activity.setup.AccountSetupBasics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashWithoutAccountOpensAccountSetup() throws Exception {
        ActivityController<SplashBralefen> controller = Robolectric.buildActivity(SplashBralefen.class).setup();
        SplashBralefen splash = controller.get();
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.app_version)).getText().toString());

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(AccountSetupBasics.class.getName(), next.getComponent().getClassName());
    }
}
