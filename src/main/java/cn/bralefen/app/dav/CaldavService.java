/*
 * Android service that gives the system the binder of one CaldavAdapter. The adapter is built in
 * onCreate, which Android calls before onBind, and kept in a static field under a lock, so every
 * instance of the service reuses it.
 */
package cn.bralefen.app.dav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CaldavService extends Service {
    /**
     * Static so the adapter outlives and is shared by all instances of the service; it stays null
     * until the first onCreate.
     */
    private static CaldavAdapter caldavAdapter = null;
    private static final Object CALDAV_ADAPTER_LOCK = new Object();

    @Override
    public void onCreate() {
        synchronized (CALDAV_ADAPTER_LOCK) {
            if (caldavAdapter == null)
                caldavAdapter = new CaldavAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return caldavAdapter.getSyncAdapterBinder();
    }

}
