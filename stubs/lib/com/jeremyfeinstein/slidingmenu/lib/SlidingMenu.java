/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry serves.
 * A small working sliding menu: attached to an activity's window it holds the window's content
 * above and the menu layout behind; toggle() slides the content aside to show the menu, leaving
 * the behind offset of the content in view, and back again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;
    private static final int MARGIN_DIP = 24;
    public static final int SLIDING_WINDOW = 0;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final View shadow;
    private View menu;
    private int behindOffset;
    private boolean menuShowing;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float downX = -1;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        shadow = new View(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(View.INVISIBLE);
        shadow.setVisibility(View.INVISIBLE);
    }

    /**
     * The mode is ignored, so the menu is always on the left, while the library's setMode also
     * offers a right menu and a two-sided one.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float margin = MARGIN_DIP * getResources().getDisplayMetrics().density;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean fromMargin = !menuShowing && touchModeAbove == TOUCHMODE_MARGIN && event.getX() < margin;
            boolean onContent = menuShowing && event.getX() > getWidth() - behindOffset;
            downX = fromMargin || onContent ? event.getX() : -1;
            return onContent;
        }
        return downX >= 0 && event.getAction() == MotionEvent.ACTION_MOVE && event.getX() - downX > margin;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean tracking = downX >= 0;
        if (tracking && event.getAction() == MotionEvent.ACTION_UP) {
            float margin = MARGIN_DIP * getResources().getDisplayMetrics().density;
            if (menuShowing || event.getX() - downX > margin) {
                toggle();
            }
            downX = -1;
        }
        return tracking;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
        behind.addView(menu);
    }

    public View getMenu() {
        return menu;
    }

    public void setShadowWidth(int width) {
        shadow.getLayoutParams().width = width;
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /**
     * This is empty, whereas the library uses this drawable for the shadow of a right-side menu.
     */
    public void setSecondaryShadowDrawable(int resId) {
    }

    /**
     * Moves the window's content into this menu and puts the menu in its place. A menu attached
     * before to the same window gives its content up to this one.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and the window's content is always taken, which the library does
        // only for SLIDING_WINDOW.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        if (content instanceof SlidingMenu) {
            FrameLayout oldAbove = ((SlidingMenu) content).above;
            content = oldAbove.getChildAt(0);
            oldAbove.removeView(content);
        }
        above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        toggle(true);
    }

    /**
     * animate is ignored and the content jumps aside at once, where the library slides it.
     */
    public void toggle(boolean animate) {
        menuShowing = !menuShowing;
        int menuWidth = Math.max(0, getWidth() - behindOffset);
        behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
        shadow.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
        if (menu != null) {
            menu.getLayoutParams().width = menuWidth;
            menu.requestLayout();
        }
        above.setTranslationX(menuShowing ? menuWidth : 0);
        shadow.setTranslationX(menuWidth - shadow.getLayoutParams().width);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }
}
