/*
 * Lets one provider split its work by URI pattern: each pattern gets its own implementation of
 * these four content provider calls.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider operations for the URIs of one pattern.
 */
public interface UriHandler {
    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    Uri insert(Uri uri, ContentValues values);

    int delete(Uri uri, String selection, String[] selectionArgs);

    int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
