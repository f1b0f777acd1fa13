/*
 * A ViewPager whose paging can be switched on and off at run time through setDisableSwipe.
 */
package com.ixronex.racing.wec;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    protected boolean disableSwipe;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setDisableSwipe(boolean disableSwipe) {
        this.disableSwipe = disableSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While swiping is disabled, both methods return false without calling the superclass, so
        // the pager neither intercepts its children's gestures nor scrolls. When enabled, it
        // behaves like a plain ViewPager.
        return !disableSwipe && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !disableSwipe && super.onTouchEvent(event);
    }

}
