/*
 * Callbacks that MessagingController calls as checks and folder syncs progress, mostly from its
 * worker thread; addListener also replays the last started, finished or failed state from the
 * caller's thread.
 */
package cn.bralefen.app.controller;

import android.content.Context;

import cn.bralefen.app.Account;

/**
 * Told of the progress of mail checks; each callback does nothing unless overridden.
 */
public class MessagingListener {
    public void checkMailStarted(Context context, Account account) {
    }

    public void checkMailFinished(Context context, Account account) {
    }

    public void synchronizeMailboxStarted(Account account, String folder) {
    }

    public void synchronizeMailboxNewMessage(Account account, String folder, String uid) {
    }

    public void synchronizeMailboxRemovedMessage(Account account, String folder, String uid) {
    }

    /**
     * The total counts the server folder's messages, and the new count those not stored before.
     */
    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox,
            int numNewMessages) {
    }

    public void synchronizeMailboxFailed(Account account, String folder, String message) {
    }
}
