/*
 * Shared by the app's activities. Creating it sets the resources' locale from the app's language
 * setting. setupGestureDetector later wraps a listener in a SwipeGestureDetector, and
 * preDispatchTouchEvent feeds each touch to it. Until setup, touches are ignored.
 */
package cn.bralefen.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.activity.misc.SwipeGestureDetector;
import cn.bralefen.app.activity.misc.SwipeGestureDetector.OnSwipeGestureListener;

import java.util.Locale;

/**
 * What the app's activities share: the chosen language, applied as each one is created, and swipe
 * detection on the touches they dispatch.
 */
public class K9ActivityCommon {
    /**
     * Implemented by each activity that uses this base.
     */
    public interface K9ActivityMagic {
        void setupGestureDetector(OnSwipeGestureListener listener);
    }

    private final Activity mActivity;
    private GestureDetector mGestureDetector;

    /**
     * To be called before the activity's super.onCreate.
     */
    public static K9ActivityCommon newInstance(Activity activity) {
        return new K9ActivityCommon(activity);
    }

    private K9ActivityCommon(Activity activity) {
        mActivity = activity;
        setLanguage(mActivity, CoremailApp.getK9Language());
    }

    /**
     * Sets the locale of the context's resources: the given language, or the system's for "".
     */
    public static void setLanguage(Context context, String language) {
        // null or "" selects the system locale; "zh" becomes new Locale("zh").
        Locale locale = (language == null || language.length() == 0)
                ? Resources.getSystem().getConfiguration().locale : new Locale(language);
        // Starts from a copy of the current configuration, so only the locale changes.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.locale = locale;
        Resources resources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public void preDispatchTouchEvent(MotionEvent event) {
        // Null until setupGestureDetector is called.
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
    }

    public void setupGestureDetector(OnSwipeGestureListener listener) {
        // Calling again replaces the earlier detector and its listener.
        mGestureDetector = new GestureDetector(mActivity, new SwipeGestureDetector(mActivity, listener));
    }
}
