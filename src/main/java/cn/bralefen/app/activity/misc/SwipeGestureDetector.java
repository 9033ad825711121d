package cn.bralefen.app.activity.misc;

import android.content.Context;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells a listener of horizontal flings: long enough, fast enough and not too far off the
 * horizontal.
 */
public class SwipeGestureDetector extends SimpleOnGestureListener {
    private static final float SWIPE_MAX_OFF_PATH_DIP = 250f;
    private static final float SWIPE_THRESHOLD_VELOCITY_DIP = 325f;

    private final OnSwipeGestureListener mListener;
    private final int mMinFlingVelocity;
    private final int mMaxOffPath;
    private final int mMinSwipeDistance;

    public interface OnSwipeGestureListener {
        void onSwipeRightToLeft(final MotionEvent e1, final MotionEvent e2);

        void onSwipeLeftToRight(final MotionEvent e1, final MotionEvent e2);
    }

    public SwipeGestureDetector(Context context, OnSwipeGestureListener listener) {
        mListener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        mMinFlingVelocity = (int) (SWIPE_THRESHOLD_VELOCITY_DIP * density + 0.5f);
        mMaxOffPath = (int) (SWIPE_MAX_OFF_PATH_DIP * density + 0.5f);
        mMinSwipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null || mListener == null) {
            return false;
        }
        float deltaX = e2.getX() - e1.getX();
        if (Math.abs(e2.getY() - e1.getY()) > mMaxOffPath || Math.abs(velocityX) < mMinFlingVelocity
                || Math.abs(deltaX) < mMinSwipeDistance) {
            return false;
        }
        if (deltaX < 0) {
            mListener.onSwipeRightToLeft(e1, e2);
        } else {
            mListener.onSwipeLeftToRight(e1, e2);
        }
        return true;
    }
}
