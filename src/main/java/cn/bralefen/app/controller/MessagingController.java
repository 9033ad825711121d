/*
 * Queues mail work on one daemon thread and syncs an IMAP folder into the account's local
 * database. checkMail and deleteMessage wrap their work in a Command through put, and run takes
 * commands from the priority queue one at a time, so all queued server and database work runs one
 * step after another. synchronizeMailboxSynchronous compares remote and local UIDs and deletes
 * what the server no longer has. It then fetches and stores new messages through storeMessage,
 * refreshes the flags of known ones, records the outcome in the folder's Memory and then notifies.
 * Listeners are copied afresh for each event by listeners(), and addListener replays each Memory
 * so a late listener catches up.
 */
package cn.bralefen.app.controller;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import cn.bralefen.app.Account;
import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.MessageList;
import cn.bralefen.app.mail.Address;
import cn.bralefen.app.mail.CertificateValidationException;
import cn.bralefen.app.mail.FetchProfile;
import cn.bralefen.app.mail.Flag;
import cn.bralefen.app.mail.Folder;
import cn.bralefen.app.mail.Message;
import cn.bralefen.app.mail.MessagingException;
import cn.bralefen.app.mail.store.ImapStore;
import cn.bralefen.app.mail.store.LockableDatabase;
import cn.bralefen.app.mail.store.UnavailableStorageException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Runs the mail work of the accounts on one thread, from a queue of commands in which those the
 * user waits for come first. It remembers how the last work on each account's folder went and
 * replays that to a listener that joins later.
 */
public class MessagingController implements Runnable {
    /**
     * Channel for new-mail notices outside quiet time; on Android 8 and later it is created with
     * default importance.
     */
    private static final String CHANNEL_ID = "new_mail";
    /**
     * Silent, low-importance channel used during quiet time; it has its own ID because a channel's
     * sound and vibration can't be changed once it exists.
     */
    private static final String QUIET_CHANNEL_ID = "new_mail_quiet";
    /**
     * Most characters taken from a body for the stored preview; a single read may return fewer.
     */
    private static final int PREVIEW_LENGTH = 200;

    /**
     * Replaced whenever getInstance gets a different Application; only read and written inside the
     * synchronized getInstance.
     */
    private static MessagingController instance;
    private final Application mApplication;
    /**
     * Filled by put from any thread and drained only by run; commands come out in Command's
     * ordering, not in the order they were added.
     */
    private final PriorityBlockingQueue<Command> mCommands = new PriorityBlockingQueue<Command>();
    /**
     * Copy-on-write, so callbacks can iterate it while other threads add or remove listeners
     * without any locking.
     */
    private final Set<MessagingListener> mListeners = new CopyOnWriteArraySet<MessagingListener>();
    /**
     * Last sync outcome per account and folder, keyed by Utils.getMemoryKey; the map itself is
     * only touched inside synchronized (mMemories).
     */
    private final Map<String, Memory> mMemories = new HashMap<String, Memory>();
    /**
     * Start time in milliseconds of the last check that ran, keyed by account UUID and guarded by
     * its own lock.
     */
    private final Map<String, Long> mLastChecked = new HashMap<String, Long>();

    private MessagingController(Application application) {
        mApplication = application;
        // The worker starts with the instance, so the queue is served at once; as a daemon thread
        // it doesn't keep the process alive on its own.
        Thread thread = new Thread(this, "MessagingController");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized MessagingController getInstance(Application application) {
        // A different Application gets a fresh controller with its own worker thread and an empty
        // queue, empty memories and no listeners.
        if (instance == null || instance.mApplication != application) {
            instance = new MessagingController(application);
        }
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Blocks until a command is queued.
                Command command = mCommands.take();
                Log.d("Coremail", "Running command " + command.getDescription());
                command.getRunnable().run();
            } catch (InterruptedException e) {
                // Interruption ends the worker for good; nothing in this class starts it again.
                return;
            } catch (RuntimeException e) {
                // A failing command is logged and the loop goes on with the next, so one bad
                // command doesn't stop the work queued after it.
                Log.e("Coremail", "Command failed", e);
            }
        }
    }

    private void put(String description, MessagingListener listener, Runnable runnable, boolean foreground) {
        Command command = new Command();
        command.setDescription(description);
        command.setListener(listener);
        command.setRunnable(runnable);
        command.setForeground(foreground);
        // The foreground flag is what lets work the user waits for overtake background work in the
        // priority queue.
        mCommands.add(command);
    }

    /** Adds a listener of all work, telling it first how the last work on each folder went. */
    public void addListener(MessagingListener listener) {
        // Registered before the snapshot is taken, so events that happen after the snapshot also
        // reach it live.
        mListeners.add(listener);
        List<Memory> memories;
        synchronized (mMemories) {
            // Copied under the lock so the callbacks below run without holding it.
            memories = new ArrayList<Memory>(mMemories.values());
        }
        // A Memory in any state other than these three produces no callback.
        for (Memory memory : memories) {
            if (memory.syncingState == MemorizingState.STARTED) {
                listener.synchronizeMailboxStarted(memory.account, memory.folderName);
            } else if (memory.syncingState == MemorizingState.FINISHED) {
                listener.synchronizeMailboxFinished(memory.account, memory.folderName,
                        memory.syncingTotalMessagesInMailbox, memory.syncingNumNewMessages);
            } else if (memory.syncingState == MemorizingState.FAILED) {
                listener.synchronizeMailboxFailed(memory.account, memory.folderName, memory.failureMessage);
            }
        }
    }

    public void removeListener(MessagingListener listener) {
        mListeners.remove(listener);
    }

    private Set<MessagingListener> listeners(MessagingListener listener) {
        // A fresh copy for each event, plus the command's own listener; because it is a set, a
        // listener that is also registered is called only once.
        Set<MessagingListener> all = new HashSet<MessagingListener>(mListeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    private Memory memory(Account account, String folderName) {
        synchronized (mMemories) {
            Memory memory = mMemories.get(Utils.getMemoryKey(account, folderName));
            // Created on first use and never removed, so every folder that was ever synced keeps
            // an entry for the life of the controller.
            if (memory == null) {
                memory = new Memory(account, folderName);
                mMemories.put(memory.getKey(), memory);
            }
            return memory;
        }
    }

    /**
     * Fetches the new mail of the account's folder into its local database and tells of it. A
     * check within the account's interval of the last one is skipped unless ignoreLastCheckedTime.
     */
    public void checkMail(final Context context, final Account account, final boolean ignoreLastCheckedTime,
            final boolean useManualWakeLock, final MessagingListener listener) {
        // The lock is taken on the caller's thread before queueing, so the device stays awake
        // while the command waits; the 10-minute timeout (600000 ms) ends it if the command never
        // runs.
        PowerManager.WakeLock wakeLock = null;
        if (useManualWakeLock) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bralefen:checkMail");
            // Not reference-counted, so the single release in the command's finally frees it
            // fully.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(10 * 60 * 1000L);
        }
        final PowerManager.WakeLock heldLock = wakeLock;
        put("checkMail " + account.getEmail(), listener, new Runnable() {
            @Override
            public void run() {
                try {
                    long now = System.currentTimeMillis();
                    Long last;
                    synchronized (mLastChecked) {
                        last = mLastChecked.get(account.getUuid());
                    }
                    // Example: a 15-minute interval gives 900000 ms; a check 5 minutes (300000 ms)
                    // after the last one is skipped, while one 20 minutes after it runs. An
                    // interval of 0 never skips.
                    long interval = account.getAutomaticCheckIntervalMinutes() * 60 * 1000L;
                    if (!ignoreLastCheckedTime && last != null && now - last < interval) {
                        // The skip still passes through the finally, so the wake lock is released.
                        return;
                    }
                    for (MessagingListener l : listeners(listener)) {
                        l.checkMailStarted(context, account);
                    }
                    // Sync failures are caught inside this call, so a failed sync still records
                    // its time below; only an unchecked exception skips that.
                    synchronizeMailboxSynchronous(account, account.getAutoExpandFolderName(), listener);
                    synchronized (mLastChecked) {
                        // Records the start time, not the end, so the next interval counts from
                        // when this check began.
                        mLastChecked.put(account.getUuid(), now);
                    }
                    for (MessagingListener l : listeners(listener)) {
                        l.checkMailFinished(context, account);
                    }
                } finally {
                    if (heldLock != null) {
                        heldLock.release();
                    }
                }
            }
        }, listener != null);
    }

    private void synchronizeMailboxSynchronous(final Account account, final String folderName,
            final MessagingListener listener) {
        Memory memory = memory(account, folderName);
        // STARTED is stored before any callback, so a listener added in the middle of the sync is
        // replayed as started.
        memory.syncingState = MemorizingState.STARTED;
        for (MessagingListener l : listeners(listener)) {
            l.synchronizeMailboxStarted(account, folderName);
        }
        // A new store and folder object for each sync; the finally at the end closes it whatever
        // happens.
        Folder remoteFolder = new ImapStore(account.getStoreUri()).getFolder(folderName);
        try {
            final LockableDatabase database = LockableDatabase.getInstance(mApplication, account);
            // Creates the folder row the first time a folder of that name is synced.
            final long folderId = folderId(database, folderName);
            remoteFolder.open();
            List<Message> remoteMessages = remoteFolder.getMessages();
            final Set<String> remoteUids = new HashSet<String>();
            for (Message message : remoteMessages) {
                remoteUids.add(message.getUid());
            }
            // Example: remote UIDs {1,2,3} and local {2,3,4}: 4 is deleted here and reported
            // removed, 1 is fetched in full as new, and 2 and 3 only get their flags refreshed;
            // the finish reports 3 in total and 1 new.
            final Set<String> localUids = localUids(database, folderId);

            MessageRemovalListener removalListener = new MessageRemovalListener() {
                @Override
                public void messageRemoved(Message message) {
                    for (MessagingListener l : listeners(listener)) {
                        l.synchronizeMailboxRemovedMessage(account, folderName, message.getUid());
                    }
                }
            };
            for (String uid : localUids) {
                if (!remoteUids.contains(uid)) {
                    deleteLocal(database, folderId, uid);
                    // Only the UID is known at this point, so the Message passed on is built from
                    // it alone.
                    removalListener.messageRemoved(new Message(uid));
                }
            }

            List<Message> newMessages = new ArrayList<Message>();
            List<Message> knownMessages = new ArrayList<Message>();
            for (Message message : remoteMessages) {
                (localUids.contains(message.getUid()) ? knownMessages : newMessages).add(message);
            }
            // This order decides which subject notifyNewMail shows, since it takes the first
            // element.
            Collections.sort(newMessages, new UidReverseComparator());
            FetchProfile profile = new FetchProfile();
            profile.add(FetchProfile.Item.ENVELOPE);
            profile.add(FetchProfile.Item.FLAGS);
            // Envelope, flags and body come in one fetch; storeMessage needs all of them for its
            // columns and the preview.
            profile.add(FetchProfile.Item.BODY_SANE);
            remoteFolder.fetch(newMessages, profile, new MessageRetrievalListener() {
                @Override
                public void messageStarted(String uid, int number, int ofTotal) {
                }

                @Override
                public void messageFinished(Message message, int number, int ofTotal) {
                    // Stored one at a time from the fetch callback, each in its own
                    // database.execute; a storage failure surfaces as an unchecked
                    // WrappedException that this method does not catch.
                    storeMessage(database, folderId, message);
                    for (MessagingListener l : listeners(listener)) {
                        l.synchronizeMailboxNewMessage(account, folderName, message.getUid());
                    }
                }

                @Override
                public void messagesFinished(int total) {
                }

                @Override
                public void feachSmimeMessagesFail() {
                }
            });
            FetchProfile flags = new FetchProfile();
            flags.add(FetchProfile.Item.FLAGS);
            // Flags only, for messages already stored, with no progress listener; each stored row
            // is then updated below.
            remoteFolder.fetch(knownMessages, flags, null);
            for (Message message : knownMessages) {
                updateFlags(database, folderId, message);
            }

            memory.syncingState = MemorizingState.FINISHED;
            // The counts are kept in the Memory so that addListener can replay them.
            memory.syncingTotalMessagesInMailbox = remoteMessages.size();
            memory.syncingNumNewMessages = newMessages.size();
            for (MessagingListener l : listeners(listener)) {
                l.synchronizeMailboxFinished(account, folderName, remoteMessages.size(), newMessages.size());
            }
            if (!newMessages.isEmpty()) {
                // A notice is posted only when something new arrived.
                notifyNewMail(account, newMessages);
            }
        } catch (MessagingException e) {
            Log.e("Coremail", "Could not check " + folderName + " of " + account.getEmail(), e);
            memory.syncingState = MemorizingState.FAILED;
            memory.failureMessage = e.getMessage();
            // A certificate error that needs the user's attention replaces the raw exception text
            // with a string naming the account's address.
            if (e instanceof CertificateValidationException && ((CertificateValidationException) e).needsUserAttention()) {
                memory.failureMessage = mApplication.getString(R.string.certificate_failure, account.getEmail());
            }
            for (MessagingListener l : listeners(listener)) {
                l.synchronizeMailboxFailed(account, folderName, memory.failureMessage);
            }
        } finally {
            // Runs whether the sync succeeded or failed, including when open() itself threw.
            remoteFolder.close();
        }
    }

    /**
     * Row ID of the folder named name, inserting a row with only the name when none matches; if
     * several rows share the name, the first one returned wins.
     */
    private static long folderId(LockableDatabase database, final String name) throws UnavailableStorageException {
        return database.execute(true, new LockableDatabase.DbCallback<Long>() {
            @Override
            public Long doDbWork(SQLiteDatabase db) {
                Cursor cursor = db.rawQuery("SELECT _id FROM folders WHERE name = ?", new String[] {name});
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put("name", name);
                // insert returns the new row ID, or -1 if the insert failed.
                return db.insert("folders", null, values);
            }
        });
    }

    /**
     * The UIDs stored for the folder, read fresh on every sync.
     */
    private static Set<String> localUids(LockableDatabase database, final long folderId)
            throws UnavailableStorageException {
        return database.execute(false, new LockableDatabase.DbCallback<Set<String>>() {
            @Override
            public Set<String> doDbWork(SQLiteDatabase db) {
                Set<String> uids = new HashSet<String>();
                Cursor cursor = db.rawQuery("SELECT uid FROM messages WHERE folder_id = ?",
                        new String[] {String.valueOf(folderId)});
                try {
                    while (cursor.moveToNext()) {
                        uids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                return uids;
            }
        });
    }

    private static void deleteLocal(LockableDatabase database, final long folderId, final String uid)
            throws UnavailableStorageException {
        database.execute(false, new LockableDatabase.DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) {
                // Deleting a UID that isn't stored changes nothing and is not an error.
                return db.delete("messages", "folder_id = ? AND uid = ?", new String[] {String.valueOf(folderId), uid});
            }
        });
    }

    private static String addressList(Address[] addresses) {
        // Each address contributes its toString, separated by a comma and a space.
        return TextUtils.join(", ", addresses);
    }

    private static ContentValues flagValues(Message message) {
        // Shared by insert and update, so both write the same flag columns: each boolean column
        // holds 1 or 0, and flags keeps every flag joined by commas.
        ContentValues values = new ContentValues();
        values.put("read", message.isSet(Flag.SEEN) ? 1 : 0);
        values.put("flagged", message.isSet(Flag.FLAGGED) ? 1 : 0);
        values.put("answered", message.isSet(Flag.ANSWERED) ? 1 : 0);
        values.put("forwarded", message.isSet(Flag.FORWARDED) ? 1 : 0);
        values.put("flags", TextUtils.join(",", message.getFlags()));
        return values;
    }

    /**
     * Stores a fetched message. A reply joins the thread of the message it answers; messages
     * stored before that answer this one join its thread.
     */
    private void storeMessage(LockableDatabase database, final long folderId, final Message message) {
        // The unchecked wrap lets this be called from the retrieval callback, whose
        // messageFinished declares no checked exceptions.
        try {
            database.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    ContentValues values = flagValues(message);
                    values.put("uid", message.getUid());
                    values.put("folder_id", folderId);
                    values.put("subject", message.getSubject());
                    // The date falls back to the server's internal date, and then to 0 when both
                    // are missing.
                    Date sent = message.getSentDate() != null ? message.getSentDate() : message.getInternalDate();
                    values.put("date", sent == null ? 0 : sent.getTime());
                    values.put("internal_date", message.getInternalDate() == null ? 0 : message.getInternalDate().getTime());
                    values.put("sender_list", addressList(message.getFrom()));
                    values.put("to_list", addressList(message.getTo()));
                    values.put("cc_list", addressList(message.getCc()));
                    values.put("attachment_count", message.getAttachmentCount());
                    values.put("preview", preview(message));
                    values.put("message_id", message.getMessageId());
                    values.put("in_reply_to", message.getInReplyTo());
                    // The row is inserted first so that its own _id can act as a thread root and
                    // be left out of the lookups below.
                    long id = db.insert("messages", null, values);
                    long root = id;
                    // If a stored message has this one's In-Reply-To as its message_id and has a
                    // thread root, this message joins that root; otherwise it roots its own
                    // thread. Only the first matching row counts.
                    if (message.getInReplyTo() != null) {
                        Cursor parent = db.rawQuery("SELECT thread_root FROM messages WHERE message_id = ? AND _id != ?",
                                new String[] {message.getInReplyTo(), String.valueOf(id)});
                        if (parent.moveToFirst() && !parent.isNull(0)) {
                            root = parent.getLong(0);
                        }
                        parent.close();
                    }
                    db.execSQL("UPDATE messages SET thread_root = ? WHERE _id = ?", new Object[] {root, id});
                    // Earlier replies are adopted: every row whose thread root is a reply to this
                    // message moves into this thread. Example: reply B is stored as _id 5 (root
                    // 5), then A as _id 7 with B's In-Reply-To as its Message-ID; A gets root 7,
                    // and B and every row rooted at 5 move to root 7. A reply already under
                    // another root is not moved.
                    if (message.getMessageId() != null) {
                        db.execSQL("UPDATE messages SET thread_root = ? WHERE thread_root IN "
                                + "(SELECT _id FROM messages WHERE in_reply_to = ? AND _id != ?)",
                                new Object[] {root, message.getMessageId(), id});
                    }
                    return null;
                }
            });
        } catch (UnavailableStorageException e) {
            throw new LockableDatabase.WrappedException(e);
        }
    }

    private static String preview(Message message) {
        if (message.getBody() == null) {
            return "";
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    message.getBody().getInputStream(), StandardCharsets.UTF_8));
            char[] buffer = new char[PREVIEW_LENGTH];
            // A single read call, so at most 200 characters but possibly fewer; runs of whitespace
            // collapse to one space, e.g. "Hi\n\n  there" becomes "Hi there".
            int read = reader.read(buffer);
            return read <= 0 ? "" : new String(buffer, 0, read).replaceAll("\\s+", " ").trim();
        } catch (Exception e) {
            // Any failure while reading yields an empty preview rather than failing the store.
            return "";
        }
    }

    /**
     * Matches by folder and UID; a message with no stored row changes nothing.
     */
    private static void updateFlags(LockableDatabase database, final long folderId, final Message message)
            throws UnavailableStorageException {
        database.execute(false, new LockableDatabase.DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) {
                return db.update("messages", flagValues(message), "folder_id = ? AND uid = ?",
                        new String[] {String.valueOf(folderId), message.getUid()});
            }
        });
    }

    /** Tells of new mail; in quiet time the notification makes no sound. */
    private void notifyNewMail(Account account, List<Message> newMessages) {
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = mApplication.getString(R.string.get_pushmail_notify);
        Notification.Builder builder;
        // Quiet time is judged by the app's quiet-time check from the device's current local time
        // written as HH:mm, e.g. 22:30.
        boolean quiet = CoremailApp.isQuietTime(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the channel's sound and vibration win, so quiet time posts on a silent one.
            NotificationChannel channel = new NotificationChannel(quiet ? QUIET_CHANNEL_ID : CHANNEL_ID, title,
                    quiet ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
            if (quiet) {
                channel.setSound(null, null);
            }
            channel.enableVibration(!quiet);
            // Creating a channel whose ID already exists keeps the settings it already has, so
            // these lines only shape a new channel.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(mApplication, channel.getId());
        } else {
            builder = new Notification.Builder(mApplication);
        }
        // newMessages is never empty here, because the caller checks before calling.
        Message newest = newMessages.get(0);
        Intent open = new Intent(mApplication, MessageList.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title + " (" + newMessages.size() + ")")
                .setContentText(account.getEmail() + ": " + newest.getSubject())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mApplication, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // Before Android 8 the sound and vibration come from these defaults, so during quiet time
        // they are simply left off.
        if (!quiet) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }
        // One ID per account, so a later notice for the same account replaces the earlier one
        // instead of stacking, and the title shows only the newest count.
        manager.notify(account.getUuid().hashCode(), builder.build());
    }

    /**
     * Deletes the message here at once and then on the server, with the other work.
     */
    public void deleteMessage(final Account account, final String folderName, final String uid) {
        // The local delete runs on the caller's thread right away; if storage is unavailable, the
        // server delete is never queued.
        try {
            LockableDatabase database = LockableDatabase.getInstance(mApplication, account);
            deleteLocal(database, folderId(database, folderName), uid);
        } catch (UnavailableStorageException e) {
            Log.e("Coremail", "Could not delete message " + uid, e);
            return;
        }
        final MessageActor actor = new MessageActor() {
            @Override
            public void act(Account account, Folder folder, List<Message> messages) {
                try {
                    folder.open();
                    // Marked deleted and expunged in one open session; a server failure is only
                    // logged, and the local row stays gone.
                    folder.setFlag(messages, Flag.DELETED, true);
                    folder.expunge();
                } catch (MessagingException e) {
                    Log.e("Coremail", "Could not delete on the server", e);
                } finally {
                    folder.close();
                }
            }
        };
        // Queued as foreground work with no listener.
        put("delete " + uid, null, new Runnable() {
            @Override
            public void run() {
                actor.act(account, new ImapStore(account.getStoreUri()).getFolder(folderName),
                        Collections.singletonList(new Message(uid)));
            }
        }, true);
    }
}
