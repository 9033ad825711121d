/*
 * Stand-in for the device's media store (authority media), absent under Robolectric: files put into
 * it (their path as _data, name, size, type) can be picked by content URI, which is how the app
 * receives attachments. Tests and the start command register it with
 * Robolectric.setupContentProvider.
 */
package stub.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaProviderStub extends ContentProvider {
    private final List<ContentValues> files = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Adds a file (values: _data, _display_name, _size, mime_type); answers its content URI. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        files.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, files.size());
    }

    private synchronized ContentValues file(Uri uri) {
        int index = (int) ContentUris.parseId(uri) - 1;
        return index >= 0 && index < files.size() ? files.get(index) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Selection, arguments and sort order are ignored, so only the file numbered by the URI's
        // id comes back, unlike the media store.
        ContentValues file = file(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (file != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = file.get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues file = file(uri);
        return file == null ? null : file.getAsString("mime_type");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // This throws where the media store would delete rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
