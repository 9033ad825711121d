/*
 * Base for list screens: it creates a shared helper before the superclass setup runs, passes every
 * touch event and the swipe gesture setup to that helper, and reports resume and pause to the
 * analytics agent. When the app-wide setting is on, the volume keys move the list selection
 * instead of changing the volume. The action bar is restyled each time it is fetched.
 */
package cn.bralefen.app.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.misc.SwipeGestureDetector;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.umeng.analytics.MobclickAgent;

public class K9ListActivity extends SherlockListActivity implements K9ActivityCommon.K9ActivityMagic {

	private K9ActivityCommon mBase;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so mBase is already set when any later callback reaches
		// it.
		mBase = K9ActivityCommon.newInstance(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The helper sees each touch first; the return value still comes from the normal dispatch.
		mBase.preDispatchTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

    @Override
    public void onResume() {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean useVolumeKeysForListNavigationEnabled = CoremailApp.useVolumeKeysForListNavigationEnabled();

		if (useVolumeKeysForListNavigationEnabled) {
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
					(keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				ListView lv = getListView();
				int currentPosition = lv.getSelectedItemPosition();

				// In touch mode, or with nothing selected, stepping starts from the first visible
				// row. For example, if the first visible row is 10, volume down selects 11.
				if (currentPosition == AdapterView.INVALID_POSITION || lv.isInTouchMode()) {
					currentPosition = lv.getFirstVisiblePosition();
				}

				// Volume up at position 0 moves nothing, but the key is still consumed.
				if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && currentPosition > 0) {
					lv.setSelection(currentPosition - 1);
				} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && currentPosition < lv.getCount()) {
					lv.setSelection(currentPosition + 1);
				}

				// Returning true consumes the key, so the system volume does not change while the
				// setting is on.
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean useVolumeKeysForListNavigationEnabled = CoremailApp.useVolumeKeysForListNavigationEnabled();

		if (useVolumeKeysForListNavigationEnabled) {
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
					(keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				// The release is consumed as well, so neither half of the key press reaches the
				// default volume handling.
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public ActionBar getSupportActionBar() {
        // Every call reapplies the background, the title, the custom view and the home flags.
        ActionBar actionBar = super.getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionbar_background));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        return actionBar;
    }
}
