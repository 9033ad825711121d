/*
 * Stand-in for the Umeng analytics SDK, which no registry serves. Analytics are not collected:
 * the page-time calls that the activities pair with their lifecycle do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Umeng's own calls record session time; these ignore the context.
 */
public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
