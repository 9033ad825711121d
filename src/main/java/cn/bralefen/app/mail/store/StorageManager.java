/*
 * Singleton bound to the application context that names the storages an account database may use
 * and maps an account UUID and storage id to a database file. Internal storage is always ready;
 * external storage counts as ready only while it is mounted and its app files directory resolves.
 */
package cn.bralefen.app.mail.store;

import android.content.Context;
import android.os.Environment;

import cn.bralefen.app.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The places an account's database can live: the internal storage, always, and the external
 * storage (SD card) while it is mounted.
 */
public class StorageManager {
    public static final String INTERNAL = "InternalStorage";
    public static final String EXTERNAL = "ExternalStorage";

    private static StorageManager instance;
    private final Context context;

    private StorageManager(Context context) {
        this.context = context;
    }

    public static synchronized StorageManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Replaced when called with a different application context.
        if (instance == null || instance.context != appContext) {
            instance = new StorageManager(appContext);
        }
        return instance;
    }

    /**
     * Provider ids mapped to their labels, the internal storage first.
     */
    public Map<String, String> getAvailableProviders() {
        Map<String, String> providers = new LinkedHashMap<String, String>();
        providers.put(INTERNAL, context.getString(R.string.storage_internal));
        // External storage is listed only while ready, so the map can hold the internal entry
        // alone.
        if (isReady(EXTERNAL)) {
            providers.put(EXTERNAL, context.getString(R.string.storage_external));
        }
        return providers;
    }

    public String getDefaultProviderId() {
        return INTERNAL;
    }

    /**
     * Any id other than EXTERNAL, including unknown ones, is treated as internal and reported
     * ready.
     */
    public boolean isReady(String providerId) {
        if (EXTERNAL.equals(providerId)) {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && context.getExternalFilesDir(null) != null;
        }
        return true;
    }

    /**
     * The database file of an account in the given storage.
     */
    public File getDatabase(String accountUuid, String providerId) {
        // Any id other than EXTERNAL gives <uuid>.db in the app's database directory.
        File database = EXTERNAL.equals(providerId)
                ? new File(context.getExternalFilesDir(null), accountUuid + ".db") : context.getDatabasePath(accountUuid + ".db");
        // Creates the parent folders so SQLite can create the file there; the result of mkdirs is
        // not checked.
        database.getParentFile().mkdirs();
        return database;
    }
}
