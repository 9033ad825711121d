/*
 * Starts the app: it records itself, the debug flag and a versioned user agent, sets the default
 * attachment path, loads the global settings, then starts the mail check service. The settings
 * live in static fields, so any code reads them without an instance. load reads each key with the
 * same default as its field initializer. save puts the same keys into an editor the caller
 * commits.
 */
package cn.bralefen.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import cn.bralefen.app.service.CheckMailFacadeFactory;

/**
 * The application: it holds the global settings, loaded from the stored preferences at start and
 * written back by save(editor).
 */
public class CoremailApp extends Application {
    public enum Theme {
        LIGHT,
        DARK,
        USE_GLOBAL
    }

    /**
     * Null until onCreate runs; Account's loading constructor depends on it.
     */
    private static Application app = null;
    private static String userAgent = "Bralefen-Android";
    private static boolean debug = false;
    private static String attachmentDefaultPath = "";
    private static boolean useVolumeKeysForListNavigation = false;
    private static boolean quietTimeEnabled = false;
    private static String quietTimeStarts = "21:00";
    private static String quietTimeEnds = "7:00";
    private static String language = "";
    private static boolean threadedView = true;

    /**
     * Kept only in memory; load and save do not read or write it.
     */
    private String localStorageProviderId;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // Follows the debuggable flag of the installed package.
        debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            // If the package lookup fails, the agent stays "Bralefen-Android" with no version.
            userAgent = "Bralefen-Android/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // keep the plain agent
        }
        // Set before load so that it serves as the default when no path is stored.
        attachmentDefaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
        load(Preferences.getPreferences(this).getPreferences());
        // Runs last, after the settings are loaded.
        CheckMailFacadeFactory.getCheckMailFacade().setupCheckMailService(this);
    }

    public static void load(SharedPreferences sprefs) {
        useVolumeKeysForListNavigation = sprefs.getBoolean("useVolumeKeysForListNavigation", false);
        quietTimeEnabled = sprefs.getBoolean("quietTimeEnabled", false);
        quietTimeStarts = sprefs.getString("quietTimeStarts", "21:00");
        quietTimeEnds = sprefs.getString("quietTimeEnds", "7:00");
        language = sprefs.getString("language", "");
        threadedView = sprefs.getBoolean("threadedView", true);
        attachmentDefaultPath = sprefs.getString("attachmentdefaultpath", attachmentDefaultPath);
    }

    /**
     * Only fills the editor; nothing is stored until the caller commits it.
     */
    public static void save(SharedPreferences.Editor editor) {
        editor.putBoolean("useVolumeKeysForListNavigation", useVolumeKeysForListNavigation);
        editor.putBoolean("quietTimeEnabled", quietTimeEnabled);
        editor.putString("quietTimeStarts", quietTimeStarts);
        editor.putString("quietTimeEnds", quietTimeEnds);
        editor.putString("language", language);
        editor.putBoolean("threadedView", threadedView);
        editor.putString("attachmentdefaultpath", attachmentDefaultPath);
    }

    public static Application getApp() {
        return app;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getAttachmentDefaultPath() {
        return attachmentDefaultPath;
    }

    public static boolean useVolumeKeysForListNavigationEnabled() {
        return useVolumeKeysForListNavigation;
    }

    public static boolean getQuietTimeEnabled() {
        return quietTimeEnabled;
    }

    public static void setQuietTimeEnabled(boolean enabled) {
        quietTimeEnabled = enabled;
    }

    public static String getQuietTimeStarts() {
        return quietTimeStarts;
    }

    public static void setQuietTimeStarts(String starts) {
        quietTimeStarts = starts;
    }

    public static String getQuietTimeEnds() {
        return quietTimeEnds;
    }

    public static void setQuietTimeEnds(String ends) {
        quietTimeEnds = ends;
    }

    /**
     * True while quiet time is on and the given "HH:mm" falls between its start and its end; a
     * period whose end is before its start runs past midnight.
     */
    public static boolean isQuietTime(String now) {
        if (!quietTimeEnabled) {
            return false;
        }
        int start = minutes(quietTimeStarts);
        int end = minutes(quietTimeEnds);
        int time = minutes(now);
        // Times become minutes since midnight. With 21:00 to 7:00, start is 1260 and end is 420,
        // so the period wraps past midnight. Then 23:30 (1410) and 6:59 (419) are quiet, while
        // 7:00 (420) is not. When start equals end, nothing is quiet.
        return start <= end ? (time >= start && time < end) : (time >= start || time < end);
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        // "7:00" gives 420. Text without a colon throws ArrayIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public static String getK9Language() {
        return language;
    }

    public static void setK9Language(String nlanguage) {
        language = nlanguage;
    }

    public static boolean isThreadedViewEnabled() {
        return threadedView;
    }

    public static void setThreadedViewEnabled(boolean enable) {
        threadedView = enable;
    }

    /** The storage chosen in the settings, for accounts made from now on; null until chosen. */
    public String getLocalStorageProviderId() {
        return localStorageProviderId;
    }

    public void setLocalStorageProviderId(String id) {
        localStorageProviderId = id;
    }
}
