/*
 * Reads, updates and deletes the rows of one table that a URI names by key values in its path,
 * within one account's database. The constructor turns the key column names into a fixed WHERE
 * clause with one placeholder per column. getIds fills those placeholders from the path segments
 * after the table name. Caller selections, their arguments and the sort order are ignored, and
 * inserts are refused.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.bralefen.app.mail.store.LockableDatabase;
import cn.bralefen.app.mail.store.UnavailableStorageException;

import java.util.LinkedList;
import java.util.List;

public class SingleRowUriHandler extends AccountUriHandler implements UriHandler{
    /**
     * Key columns, in the order their values appear in the URI path.
     */
    private String[] idColumns;
    private String idColumnsSelection;
    
    public SingleRowUriHandler(Context context,String tableName,String[] idCols) {
        super(context, tableName);
        // At least one key column is required so the WHERE clause has a column to match on.
        if(idCols==null || idCols.length<1){
            throw new IllegalArgumentException("idColumns must be larger than or equals to 1.");
        }
        idColumns=idCols;
        
        // For {org_id, ou_id} the builder holds AND org_id=? AND ou_id=? and, once the first three
        // characters are removed, the clause is org_id=? AND ou_id=? with a leading space that
        // SQLite ignores.
        StringBuilder idColumnsSelectionSb=new StringBuilder();
        for(String s : idCols){
            idColumnsSelectionSb.append("AND ").append(s).append("=? ");
        }
        // drop the leading "AND"
        idColumnsSelection = idColumnsSelectionSb.delete(0, 3).toString();
    }

    @Override
    public Cursor query(Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {
        LockableDatabase database = getDatabase(uri);
        
        try {
            return database.execute(false, new LockableDatabase.DbCallback<Cursor>() {
                @Override
                public Cursor doDbWork(final SQLiteDatabase db)
                        throws LockableDatabase.WrappedException, UnavailableStorageException {
                    // The caller's selection, selectionArgs and sortOrder are not used; only the
                    // key clause and the ids from the path decide the result.
                    return db.query(getTableName(), projection, idColumnsSelection, getIds(uri), null, null, null);
                }
            });
        } catch (UnavailableStorageException e) {
            throw new RuntimeException("Storage not available", e);
        }
    }

    /**
     * Takes one value per key column from the path segments starting at index 3, after account,
     * uuid and table name. For …/account/a1/td_org_unit/o1/u7 with two columns it returns o1 and
     * u7. A path with too few segments makes List.get throw IndexOutOfBoundsException.
     */
    private String[] getIds(Uri uri) {
        List<String> ids = new LinkedList<String>();
        List<String> pathSegments = uri.getPathSegments();
        for(int i=3;i< idColumns.length+3;i++){
            ids.add(pathSegments.get(i));
        }
        return ids.toArray(new String[ids.size()]);
        
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is refused for row URIs.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, final String selection, final String[] selectionArgs) {
        LockableDatabase database = getDatabase(uri);

        try {
            return database.execute(false, new LockableDatabase.DbCallback<Integer>() {
                @Override
                public Integer doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException,
                        UnavailableStorageException {
                    // The caller's selection is ignored, so only rows matching the ids in the path
                    // are removed, and their count is returned.
                    return db.delete(getTableName(), idColumnsSelection, getIds(uri));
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
                    // As in delete, the key clause replaces the caller's selection, so only rows
                    // with the path's ids are updated.
                    return db.update(getTableName(), values, idColumnsSelection, getIds(uri));
                }
            });
        } catch (UnavailableStorageException e) {
            throw new RuntimeException("Storage not available", e);
        }
    }

}
