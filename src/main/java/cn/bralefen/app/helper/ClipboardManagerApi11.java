/*
 * Clipboard writer for API 11 and later that puts labelled plain text on the system clipboard as a
 * ClipData clip.
 */
package cn.bralefen.app.helper;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ClipboardManagerApi11 extends ClipboardManager {
    public ClipboardManagerApi11(Context context) {
        super(context);
    }

    @Override
    public void setText(String label, String text) {
        android.content.ClipboardManager clipboardService =
                (android.content.ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is stored with the text in the clip, and setPrimaryClip replaces whatever clip
        // was there before.
        ClipData clip = ClipData.newPlainText(label, text);
        clipboardService.setPrimaryClip(clip);
    }
}
