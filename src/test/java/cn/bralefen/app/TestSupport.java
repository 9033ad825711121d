/*
 * Polls a condition while advancing Robolectric's main looper, so tests can wait for work the app
 * does on its own threads. It also builds a saved account whose IMAP and GAL URIs carry the PLAIN
 * login of the user zhangsan.
 */
package cn.bralefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Helpers of the tests: waiting for work that the app runs on its own threads, and accounts on the
 * replacement Coremail server.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds or 10 s have passed. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Each round moves the looper's clock on 100 ms, then sleeps 50 ms of real time so other
        // threads can progress; 200 rounds give about 10 s of real waiting.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The next activity that the given one starts, waiting for it. */
    public static Intent nextActivity(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The lambda stores into an array slot because it cannot assign a local, so on a timeout
        // the result stays null.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** An account of the server's user zhangsan, saved as setup would. */
    public static Account account(Context context, String site) {
        Preferences preferences = Preferences.getPreferences(context);
        Account account = preferences.newAccount();
        account.setEmail("zhangsan@bralefen.cn");
        account.setStoreUri("imap://PLAIN:zhangsan%40bralefen.cn:secret1@127.0.0.1:143");
        account.setGalUri(site.replace("http://", "http://PLAIN:zhangsan%40bralefen.cn:secret1@").replace("coremail/", ""));
        account.save(preferences);
        return account;
    }
}
