/*
 * Clipboard writer that uses the older android.text.ClipboardManager service, which stores plain
 * text only.
 */
package cn.bralefen.app.helper;

import android.content.Context;

public class ClipboardManagerApi1 extends ClipboardManager {
    public ClipboardManagerApi1(Context context) {
        super(context);
    }

    /**
     * label is ignored because this clipboard keeps only the text.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setText(@SuppressWarnings("UnusedParameters") String label, String text) {
        android.text.ClipboardManager clipboardService =
                (android.text.ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardService.setText(text);
    }
}
