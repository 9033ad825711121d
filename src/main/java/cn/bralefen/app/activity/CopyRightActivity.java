/*
 * Shows the splash layout as an about screen and fills its version field from the package info. If
 * the lookup fails, the field shows a "not available" text instead.
 */
package cn.bralefen.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.bralefen.app.R;

/**
 * About: the app's name and version.
 */
public class CopyRightActivity extends K9Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        try {
            ((TextView) findViewById(R.id.app_version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            ((TextView) findViewById(R.id.app_version)).setText(R.string.not_available);
        }
    }
}
