/*
 * Picks an implementation by the running SDK level, one for Honeycomb and later and one for older
 * releases. Callers only call setText.
 */
package cn.bralefen.app.helper;

import android.content.Context;
import android.os.Build;

/**
 * Puts text on the clipboard with the API of the running platform.
 */
public abstract class ClipboardManager {
    protected Context mContext;

    public static ClipboardManager getInstance(Context context) {
        // Both implementations get the application context, so an instance never holds an
        // activity.
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new ClipboardManagerApi11(appContext);
        }
        return new ClipboardManagerApi1(appContext);
    }

    protected ClipboardManager(Context context) {
        mContext = context;
    }

    public abstract void setText(String label, String text);
}
