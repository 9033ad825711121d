/*
 * Implements query, delete, update and insert over a whole table in one account's database, for
 * subclasses that supply the table name and a way to name an inserted row. Each call gets the
 * database for the request URI from getDatabase. It then runs one SQLiteDatabase operation inside
 * a LockableDatabase.DbCallback passed to execute, and turns UnavailableStorageException into an
 * unchecked RuntimeException. The caller's selection, arguments and sort order go straight to
 * SQLite, so one call can touch many rows.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.bralefen.app.mail.store.LockableDatabase;
import cn.bralefen.app.mail.store.UnavailableStorageException;

public abstract class MultipleRowsHandler extends AccountUriHandler implements
        UriHandler {
    protected MultipleRowsHandler(Context context, String tableName) {
        super(context, tableName);
    }

    @Override
    public Cursor query(Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        LockableDatabase database = getDatabase(uri);

        try {
            return database.execute(false, new LockableDatabase.DbCallback<Cursor>() {
                @Override
                public Cursor doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException,
                        UnavailableStorageException {
                    // Grouping and having are passed as null, and the caller's selection and
                    // sortOrder are used unchanged, so a null selection returns every row of the
                    // table.
                    return db.query(getTableName(), projection, selection, selectionArgs, null,
                            null, sortOrder);
                }
            });
        } catch (UnavailableStorageException e) {
            // The checked storage exception cannot pass through this signature, so it is rethrown
            // unchecked with the cause kept.
            throw new RuntimeException("Storage not available", e);
        }
    }

    @Override
    public int delete(Uri uri, final String selection, final String[] selectionArgs) {
        LockableDatabase database = getDatabase(uri);

        try {
            return database.execute(false, new LockableDatabase.DbCallback<Integer>() {
                @Override
                public Integer doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException,
                        UnavailableStorageException {
                    // Returns the count of deleted rows; with a null selection SQLite deletes
                    // every row in the table.
                    return db.delete(getTableName(), selection, selectionArgs);
                }
            });
        } catch (UnavailableStorageException e) {
            throw new RuntimeException("Storage not available", e);
        }
    }

    @Override
    public int update(Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        LockableDatabase database = getDatabase(uri);

        try {
            return database.execute(false, new LockableDatabase.DbCallback<Integer>() {
                @Override
                public Integer doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException,
                        UnavailableStorageException {
                    return db.update(getTableName(), values, selection, selectionArgs);
                }
            });
        } catch (UnavailableStorageException e) {
            throw new RuntimeException("Storage not available", e);
        }
    }
    

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        LockableDatabase database = getDatabase(uri);

        try {
            return database.execute(false, new LockableDatabase.DbCallback<Uri>() {
                @Override
                public Uri doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException,
                        UnavailableStorageException {
                    db.insert(getTableName(), null, values);
                    // The returned URI is built by the subclass from the inserted values, not from
                    // the row id that db.insert returns, so values must hold the subclass's key
                    // columns.
                    return buildUri(values, uri);
                }
                
            });
        } catch (UnavailableStorageException e) {
            throw new RuntimeException("Storage not available", e);
        }

    }

    /**
     * Returns the content URI naming the row described by values; uri is the request URI the
     * insert came in on, from which subclasses take the account.
     */
    protected abstract Uri buildUri(ContentValues values, Uri uri);
}
