package cn.bralefen.app.controller;

import android.app.Application;
import android.content.Context;

import cn.bralefen.app.Account;

/**
 * Runs the mail work of the accounts.
 */
public class MessagingController {
    private static MessagingController instance;
    private final Application mApplication;

    private MessagingController(Application application) {
        mApplication = application;
    }

    public static synchronized MessagingController getInstance(Application application) {
        if (instance == null || instance.mApplication != application) {
            instance = new MessagingController(application);
        }
        return instance;
    }

    public void checkMail(final Context context, final Account account, final boolean ignoreLastCheckedTime,
            final boolean useManualWakeLock, final MessagingListener listener) {
    }
}
