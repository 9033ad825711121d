/*
 * Keeps mail checks on timers, one per account that has an automatic check interval. One shared
 * facade owns a single-thread scheduler and a map from account uuid to its timer. Each setup call
 * cancels every timer and builds them again from the current account settings. Setup also starts
 * the push service.
 */
package cn.bralefen.app.service;

import android.app.Application;
import android.content.Context;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.controller.MessagingController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Gives the mail-check scheduler.
 */
public class CheckMailFacadeFactory {
    /**
     * A single instance, so every caller cancels and sees the same timers.
     */
    private static final CheckMailFacade FACADE = new CheckMailFacade();

    private CheckMailFacadeFactory() {
    }

    public static CheckMailFacade getCheckMailFacade() {
        return FACADE;
    }

    /**
     * Checks each account's mail on its own: every automaticCheckIntervalMinutes where that is
     * above 0, by push where it is 0.
     */
    public static class CheckMailFacade {
        /**
         * One thread runs every account's checks, so a long check delays the others; a task never
         * overlaps itself.
         */
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        /**
         * Keyed by account uuid, at most one timer per account.
         */
        private final Map<String, ScheduledFuture<?>> scheduled = new HashMap<String, ScheduledFuture<?>>();

        /**
         * Replaces the checks scheduled before with those that the accounts ask for now.
         */
        public synchronized void setupCheckMailService(Context context) {
            final Application application = (Application) context.getApplicationContext();
            for (ScheduledFuture<?> future : scheduled.values()) {
                // false lets a check already running finish; only its later runs are dropped.
                future.cancel(false);
            }
            // Cleared so that isScheduled reports only what this call sets up.
            scheduled.clear();
            for (final Account account : Preferences.getPreferences(application).getAccounts()) {
                int minutes = account.getAutomaticCheckIntervalMinutes();
                if (minutes > 0) {
                    // The first check waits one whole interval: with 15 minutes, checks run at 15,
                    // 30, 45 and so on.
                    scheduled.put(account.getUuid(), scheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            MessagingController.getInstance(application).checkMail(application, account,
                                    false, false, null);
                        }
                    }, minutes, minutes, TimeUnit.MINUTES));
                }
            }
            // Runs on every setup, whatever the intervals are; accounts with a negative interval
            // get neither a timer nor any change here.
            PushBralefen.startService(application);
        }

        /**
         * True only for accounts that had an interval above 0 at the last setup.
         */
        public synchronized boolean isScheduled(Account account) {
            return scheduled.containsKey(account.getUuid());
        }
    }
}
