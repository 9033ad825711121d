package cn.bralefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bralefen.app.activity.SplashBralefen;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.android.ContactsProviderStub;
import stub.coremail.CoremailServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): boots the app under Robolectric, launches the splash screen and
 * follows the screens it opens, printing what each shows and saving a screenshot of each under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        CoremailServer coremail = CoremailServer.start(8765);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        try {
            Activity splash = Robolectric.buildActivity(SplashBralefen.class).setup().get();
            show(splash, "1-splash");
            Activity setup = follow(splash, "2");
            System.out.println("-- a new user types zhangsan@bralefen.cn, its password and the site 127.0.0.1:8765");
            ((EditText) setup.findViewById(R.id.account_email)).setText("zhangsan@bralefen.cn");
            ((EditText) setup.findViewById(R.id.account_password)).setText("secret1");
            ((EditText) setup.findViewById(R.id.account_site)).setText("127.0.0.1:8765");
            setup.findViewById(R.id.next).performClick();
            Activity mail = follow(setup, "3");
            System.out.println("-- the user opens the sliding menu");
            mail.findViewById(R.id.sliding_menu_email).performClick();
            show(mail, "4-menu");
            System.out.println("-- and taps Settings");
            mail.findViewById(R.id.sliding_menu_setting).performClick();
            Activity settings = follow(mail, "5");
            System.out.println("-- then the account entry of the menu");
            settings.findViewById(R.id.edit).performClick();
            Activity accounts = follow(settings, "6");
            System.out.println("-- the user opens the address book from the menu and goes to Bralefen, Sales");
            accounts.findViewById(R.id.sliding_menu_oab).performClick();
            Activity oab = follow(accounts, "7");
            tap(oab, "Bralefen");
            tap(oab, "Sales");
            show(oab, "8-oab-sales");
        } finally {
            coremail.stop();
        }
    }

    /** Taps the row of the address book that shows the name, once the list shows it. */
    static void tap(Activity oab, String name) throws Exception {
        ListView list = ((PullToRefreshListView) oab.findViewById(R.id.oab_listview)).getRefreshableView();
        int[] position = {-1};
        TestSupport.waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Cursor && name.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("name")))) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        list.performItemClick(null, position[0], 0);
    }

    /** Starts the activity that the given one opens and shows it. */
    static Activity follow(Activity activity, String step) throws Exception {
        Intent next = TestSupport.nextActivity(activity);
        Activity nextActivity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        show(nextActivity, step + "-" + nextActivity.getClass().getSimpleName());
        return nextActivity;
    }

    static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file.getPath() + ")");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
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
