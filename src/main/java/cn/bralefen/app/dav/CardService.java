/*
 * Android service that gives the system the binder of one CarddavAdapter. The adapter is built in
 * onCreate, which Android calls before onBind, and kept in a static field under a lock, so every
 * instance of the service shares it.
 */
package cn.bralefen.app.dav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CardService extends Service {
    /**
     * Static and set once under the lock, so a second onCreate in the same process finds it
     * non-null and keeps the first adapter.
     */
    private static CarddavAdapter carddavAdapter = null;
    private static final Object CARDDAV_ADAPTER_LOCK = new Object();

    @Override
    public void onCreate() {
        synchronized (CARDDAV_ADAPTER_LOCK) {
            if (carddavAdapter == null)
                carddavAdapter = new CarddavAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return carddavAdapter.getSyncAdapterBinder();
    }

}
