/*
 * Keeps one SQLite database per account UUID in a process-wide map, opened lazily in whichever
 * storage the account currently names. getInstance finds or creates the entry and points it at
 * that storage, moving the file when the storage changed. The first execute opens the file and
 * runs the schema, and later calls reuse the handle. All work goes through synchronized execute,
 * which can wrap the callback in a transaction that commits only when the callback returns
 * normally.
 */
package cn.bralefen.app.mail.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.bralefen.app.Account;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The SQLite database of one account, in the storage chosen for it. Work on it runs through
 * execute(), one caller at a time.
 */
public class LockableDatabase {
    /**
     * Work done on the database; checked exceptions leave it wrapped in a WrappedException.
     */
    public interface DbCallback<T> {
        T doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException;
    }

    /**
     * Unchecked, so callbacks can pass a checked exception out through doDbWork; callers read the
     * original from getCause.
     */
    public static class WrappedException extends RuntimeException {
        private static final long serialVersionUID = 8184421232587399369L;

        public WrappedException(final Exception cause) {
            super(cause);
        }
    }

    /**
     * Runs on every open. IF NOT EXISTS makes repeats harmless, but it also leaves existing tables
     * unaltered, so a column added here reaches only newly created files.
     */
    private static final String[] SCHEMA = {
        // Organization address book cache. The four tables share the columns that the address
        // book list reads from any row, so each one holds them, left null where they don't apply.
        "CREATE TABLE IF NOT EXISTS td_organization (_id INTEGER PRIMARY KEY AUTOINCREMENT, org_id TEXT, "
            + "name TEXT, last_update_time INTEGER, ou_id TEXT, user_type TEXT, obj_uid TEXT)",
        "CREATE TABLE IF NOT EXISTS td_org_unit (_id INTEGER PRIMARY KEY AUTOINCREMENT, ou_id TEXT, name TEXT, "
            + "org_id TEXT, parent_ou_id TEXT, last_update_time INTEGER, user_type TEXT, obj_uid TEXT)",
        "CREATE TABLE IF NOT EXISTS td_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, name TEXT, "
            + "mobile TEXT, email TEXT, user_type TEXT, org_id TEXT, ou_id TEXT, obj_uid TEXT)",
        "CREATE TABLE IF NOT EXISTS td_obj (_id INTEGER PRIMARY KEY AUTOINCREMENT, obj_uid TEXT, name TEXT, "
            + "mobile TEXT, email TEXT, user_type TEXT, org_id TEXT, ou_id TEXT)",
        // Mail: the folders checked and their messages. The message list reads the columns in the
        // order of helper.Constants.
        "CREATE TABLE IF NOT EXISTS folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
        "CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, "
            + "internal_date INTEGER, subject TEXT, date INTEGER, sender_list TEXT, to_list TEXT, cc_list TEXT, "
            + "read INTEGER DEFAULT 0, flagged INTEGER DEFAULT 0, answered INTEGER DEFAULT 0, "
            + "forwarded INTEGER DEFAULT 0, attachment_count INTEGER DEFAULT 0, folder_id INTEGER, preview TEXT, "
            + "flags TEXT, thread_root INTEGER, message_id TEXT, in_reply_to TEXT, UNIQUE (folder_id, uid))",
    };

    /**
     * Keyed by account UUID and guarded by the class lock of getInstance; entries are never
     * removed.
     */
    private static final Map<String, LockableDatabase> DATABASES = new HashMap<String, LockableDatabase>();

    private final Context context;
    private final String uuid;
    private String storageProviderId;
    private SQLiteDatabase mDb;

    private LockableDatabase(Context context, String uuid) {
        this.context = context;
        this.uuid = uuid;
    }

    /**
     * The database of the account, opened in the account's storage (and moved there when the
     * account's storage setting changed since it was opened).
     */
    public static synchronized LockableDatabase getInstance(Context context, Account account) {
        LockableDatabase database = DATABASES.get(account.getUuid());
        if (database == null) {
            // The application context is kept, so the process-wide map does not hold on to a
            // shorter-lived context.
            database = new LockableDatabase(context.getApplicationContext(), account.getUuid());
            DATABASES.put(account.getUuid(), database);
        }
        // Runs on every getInstance, so a changed storage setting takes effect on the next lookup.
        database.useStorage(account.getLocalStorageProviderId());
        return database;
    }

    private synchronized void useStorage(String providerId) {
        // Returns early only for the same provider with an open handle. Otherwise any handle is
        // closed and mDb left null, so the next execute reopens the file. This method locks the
        // instance, so it waits for a running execute and cannot close the database under a
        // callback.
        if (providerId.equals(storageProviderId) && mDb != null && mDb.isOpen()) {
            return;
        }
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
        StorageManager storageManager = StorageManager.getInstance(context);
        // The old path is taken before storageProviderId is replaced. The file is renamed only
        // when the target storage is ready; moving from internal to external with the card mounted
        // renames it onto the card.
        File oldFile = storageProviderId == null ? null : storageManager.getDatabase(uuid, storageProviderId);
        storageProviderId = providerId;
        mDb = null;
        if (oldFile != null && oldFile.exists() && storageManager.isReady(providerId)) {
            oldFile.renameTo(storageManager.getDatabase(uuid, providerId));
        }
    }

    /**
     * Called only from execute, which holds the instance lock. Throws UnavailableStorageException
     * while the storage is not ready, such as an unmounted card.
     */
    private SQLiteDatabase open() throws UnavailableStorageException {
        if (mDb == null) {
            StorageManager storageManager = StorageManager.getInstance(context);
            if (!storageManager.isReady(storageProviderId)) {
                throw new UnavailableStorageException("Storage " + storageProviderId + " is not available");
            }
            mDb = SQLiteDatabase.openOrCreateDatabase(storageManager.getDatabase(uuid, storageProviderId), null);
            for (String statement : SCHEMA) {
                mDb.execSQL(statement);
            }
        }
        return mDb;
    }

    /**
     * With transactional true, an exception from the callback skips setTransactionSuccessful, so
     * endTransaction rolls the work back; with false, the callback runs with no transaction. The
     * callback's result is returned as is.
     */
    public synchronized <T> T execute(final boolean transactional, final DbCallback<T> callback)
            throws UnavailableStorageException {
        SQLiteDatabase db = open();
        if (transactional) {
            db.beginTransaction();
        }
        try {
            T result = callback.doDbWork(db);
            if (transactional) {
                db.setTransactionSuccessful();
            }
            return result;
        } finally {
            if (transactional) {
                db.endTransaction();
            }
        }
    }
}
