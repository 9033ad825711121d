/*
 * Routes every provider call through a UriMatcher to a handler keyed by the matched code.
 * Subclasses fill the matcher with patterns and codes and the map with a handler per code. Both
 * are filled once in onCreate, before any call arrives. A URI with no pattern, or a code with no
 * handler, ends in IllegalArgumentException.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A provider that hands each call to the handler registered for the code its URI matches.
 */
public abstract class UriHandlerBasedProvider extends ContentProvider {
    /**
     * A URI matching no pattern yields NO_MATCH, which no subclass should map, so getHandler
     * rejects it.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Map<Integer, UriHandler> handlers = new HashMap<Integer, UriHandler>();

    public static Uri build(String authority, String accountUuid, String tableName) {
        return Uri.parse("content://" + authority + "/account/" + accountUuid + "/" + tableName);
    }

    protected abstract void initUriHandlers(Map<Integer, UriHandler> handlers);

    protected abstract void initUriMatcher(UriMatcher uriMatcher);

    @Override
    public boolean onCreate() {
        // Both the matcher and the map must be ready before query, insert, delete or update run,
        // and onCreate precedes those calls.
        initUriMatcher(uriMatcher);
        initUriHandlers(handlers);
        return true;
    }

    private UriHandler getHandler(Uri uri) {
        // One lookup covers both failures: an unmatched URI and a matched code with no registered
        // handler both leave handler null.
        UriHandler handler = handlers.get(uriMatcher.match(uri));
        if (handler == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return handler;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getHandler(uri).query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return getHandler(uri).insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getHandler(uri).delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getHandler(uri).update(uri, values, selection, selectionArgs);
    }
}
