/*
 * Keeps the device awake while an intent travels to a service and is handled, then lets the
 * service stop. addWakeLock takes a partial wake lock, files it under a new id and puts the id in
 * the intent. onStartCommand hands the intent to startService and then releases the lock found by
 * that id, even if handling throws. Locks are shared process-wide through a static map.
 */
package cn.bralefen.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the app's services. A caller can hold a wake lock from the moment it sends an intent
 * (addWakeLock) until the service has handled it; a service with auto shutdown on stops itself
 * after each intent.
 */
public abstract class CoreService extends Service {
    private static final String WAKE_LOCK_ID = "cn.bralefen.app.service.CoreService.wakeLockId";
    /**
     * After 60 seconds the lock lapses on its own, so an intent that is never delivered cannot
     * keep the device awake.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;
    /**
     * getAndIncrement gives each lock its own id, even with concurrent callers.
     */
    private static final AtomicInteger sWakeLockSeq = new AtomicInteger(0);
    private static final Map<Integer, PowerManager.WakeLock> sWakeLocks = new HashMap<Integer, PowerManager.WakeLock>();

    private boolean mAutoShutdown = true;

    public static void addWakeLock(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bralefen:CoreService");
        // Not reference counted, so the single release in onStartCommand frees it fully.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        int id = sWakeLockSeq.getAndIncrement();
        // The map is guarded because senders and the service may add and remove locks from
        // different threads.
        synchronized (sWakeLocks) {
            sWakeLocks.put(id, wakeLock);
        }
        intent.putExtra(WAKE_LOCK_ID, id);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null) {
                // A null intent has nothing to handle, and START_NOT_STICKY tells the system not
                // to restart the service for it.
                return START_NOT_STICKY;
            }
            int result = startService(intent, startId);
            if (mAutoShutdown) {
                // stopSelf with the id stops the service only if no newer start request has come
                // in.
                stopSelf(startId);
            }
            return result;
        } finally {
            // Running in finally releases the lock even if startService throws.
            if (intent != null && intent.hasExtra(WAKE_LOCK_ID)) {
                PowerManager.WakeLock wakeLock;
                synchronized (sWakeLocks) {
                    // Removing the entry releases each lock only once; the -1 fallback matches no
                    // id the sequence hands out.
                    wakeLock = sWakeLocks.remove(intent.getIntExtra(WAKE_LOCK_ID, -1));
                }
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Handles one intent; returns a START_* value.
     */
    public abstract int startService(Intent intent, int startId);

    /**
     * Services that must keep running after handling an intent turn this off.
     */
    protected void setAutoShutdown(boolean autoShutdown) {
        mAutoShutdown = autoShutdown;
    }
}
