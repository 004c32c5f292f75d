/*
 * Both touch hooks return false, so the pager never takes a gesture from its pages and never
 * consumes one that reaches it. Taps still reach the child views.
 */
package com.quadavik.app.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes. Pages change only through setCurrentItem.
 */
public class NoneSwipeableViewPager extends ViewPager {

    public NoneSwipeableViewPager(Context context) {
        super(context);
    }

    public NoneSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
