/*
 * Handles touches on message list rows so that a leftward swipe scrolls a row sideways to expose
 * its menu. At most one row stays scrolled: the fragment holds the last scrolled view and the menu
 * position, and touching any other view resets the previous one. startX is set on ACTION_DOWN and
 * read on ACTION_UP, so each gesture must begin with a down event seen by this listener.
 */
package cn.bralefen.app.messagelist;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.bralefen.app.fragment.MessageListFragment;

public class HorizontalScrollMessageListener implements View.OnTouchListener {

    /**
     * Negative because a leftward swipe lowers x; for example, down at 300 and up at 200 gives
     * -100 < -75, so the row scrolls.
     */
    private static final int SCROLL_DISTANCE = -75;
    private float startX;
    MessageListFragment fragment;

    public HorizontalScrollMessageListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        View lastScrolledView = fragment.getLastScrolledView();
        // reset the last scrolled view if it is a different one
        if (null != lastScrolledView && lastScrolledView != v) {
            lastScrolledView.scrollTo(0, 0);
            setScrolledRow(null, -1);
        }
        // LinearLayout views only record the start position and never consume the event.
        if (v instanceof LinearLayout) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
            } else {
                MessageListFragment.MessageViewHolder holder = (MessageListFragment.MessageViewHolder) v.getTag();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a swipe to the left far enough reveals the item menu
                    boolean shouldScroll = (event.getX() - startX < SCROLL_DISTANCE);
                    v.scrollTo(shouldScroll ? v.getWidth() : 0, 0);
                    setScrolledRow(v, shouldScroll ? holder.getPosition() : -1);
                    startX = 0;
                    consumed = true;
                }
            }
        }
        return consumed;
    }

    private void setScrolledRow(View v, int positionDisplayMenu) {
        fragment.setPositionDisplayMenu(positionDisplayMenu);
        fragment.setLastScrolledView(v);
    }
}
