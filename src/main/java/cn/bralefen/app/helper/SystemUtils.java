/*
 * Gathers small Android helpers that start dial and SMS intents, show a delete confirmation dialog
 * for a fragment, and read display width and network state. The width and network helpers use the
 * application-wide context from CoremailApp, so they need no Activity. The dialog helper uses one
 * dialog id as both the request code and the source of the fragment tag.
 */
package cn.bralefen.app.helper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.R;
import cn.bralefen.app.fragment.ConfirmationDialogFragment;

public class SystemUtils {
    private SystemUtils() {
    }

    /**
     * 拨打电话
     */
    public static void call(Context context, String number) {
        // ACTION_CALL places the call directly instead of opening the dialer with the number
        // filled in.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));
        // Any exception from startActivity is logged and swallowed, so the caller gets no sign
        // that the call failed.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("Call number " + number + " failed.", e);
        }
    }

    /**
     * 发送短信
     */
    public static void sendSms(Context context, String number) {
        // Unlike call, there is no try here, so an exception from startActivity reaches the
        // caller.
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        it.putExtra("sms_body", "");
        context.startActivity(it);
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth() {
        DisplayMetrics metric = new DisplayMetrics();
        // Reads the default display through the application context and returns its width in
        // pixels.
        WindowManager wm = (WindowManager) CoremailApp.getApp().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metric);
        return metric.widthPixels;
    }

    /**
     * Show a confirmation dialog to determine whether to delete.
     */
    public static void showDeleteDialogue(Fragment targetFragment) {
        String title = targetFragment.getString(R.string.dialog_confirm_delete_title);
        String message = targetFragment.getString(R.string.dialog_confirm_delete_message);
        String confirmText = targetFragment.getString(R.string.dialog_confirm_delete_confirm_button);
        String cancelText = targetFragment.getString(R.string.dialog_confirm_delete_cancel_button);

        DialogFragment fragment =
                ConfirmationDialogFragment.newInstance(R.id.dialog_confirm_delete,
                        title, message,
                        confirmText, cancelText
                );
        // Links the dialog to the calling fragment, with the dialog id as the request code.
        fragment.setTargetFragment(targetFragment, R.id.dialog_confirm_delete);
        fragment.show(targetFragment.getFragmentManager(), getDialogTag(R.id.dialog_confirm_delete));
    }

    private static String getDialogTag(int dialogId) {
        // A dialog id of 42 gives the tag "dialog-42".
        return String.format("dialog-%d", dialogId);
    }

    /**
     * 判断是否有网络连接
     */
    public static boolean hasConnectivity() {
        boolean hasConnectivity = false;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                CoremailApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is unavailable, the method returns false.
        if (connectivityManager != null) {
            //判断网络连接
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // Only the CONNECTED state counts, so a null active network or any other state gives
            // false.
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                hasConnectivity = true;
            } else {
                hasConnectivity = false;
            }
        }

        return hasConnectivity;
    }

}
