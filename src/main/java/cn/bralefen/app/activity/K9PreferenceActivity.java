/*
 * Base for preference screens, matching K9Activity: the same language setup, swipe forwarding and
 * analytics calls. It also adds a helper that fills list preferences.
 */
package cn.bralefen.app.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.view.MotionEvent;

import cn.bralefen.app.activity.misc.SwipeGestureDetector;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.umeng.analytics.MobclickAgent;

public class K9PreferenceActivity extends SherlockPreferenceActivity implements K9ActivityCommon.K9ActivityMagic {

	private K9ActivityCommon mBase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate, so the locale is applied first.
		mBase = K9ActivityCommon.newInstance(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mBase.preDispatchTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void setupGestureDetector(SwipeGestureDetector.OnSwipeGestureListener listener) {
		mBase.setupGestureDetector(listener);
	}

	/**
	 * Fills a list preference with its entries and current value; its summary shows the chosen
	 * entry.
	 */
	protected ListPreference initListPreference(ListPreference prefView, String value,
			CharSequence[] entries, CharSequence[] entryValues) {
		prefView.setEntries(entries);
		prefView.setEntryValues(entryValues);
		// The value is set before getEntry is read, so the summary shows the entry whose value
		// matches. For entries {"Light","Dark"} with values {"0","1"}, the value "1" gives "Dark".
		// A value not among the entry values gives a null summary.
		prefView.setValue(value);
		prefView.setSummary(prefView.getEntry());
		return prefView;
	}
}
