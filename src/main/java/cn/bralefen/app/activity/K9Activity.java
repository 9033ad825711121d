/*
 * Base for the app's activities. The shared helper is made before super.onCreate so its language
 * setting applies first. Each touch goes to the helper's swipe detector before normal dispatch.
 * Resume and pause are reported to MobclickAgent.
 */
package cn.bralefen.app.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import cn.bralefen.app.activity.misc.SwipeGestureDetector;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.umeng.analytics.MobclickAgent;

public class K9Activity extends SherlockFragmentActivity implements K9ActivityCommon.K9ActivityMagic {

	private K9ActivityCommon mBase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, as the helper requires, so the locale is set before the
		// activity builds its views.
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
}
