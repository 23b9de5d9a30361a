// Stand-in for AppIntro 4.2.x (com.github.paolorotolo:appintro), which no registry serves here.
// Only the members the app calls, and the swipe checks AppIntro needs.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** The intro's pager: paging can be locked, and a forward swipe is first checked with the host. */
public class AppIntroViewPager extends ViewPager {

    interface OnNextPageRequestedListener {
        boolean onCanRequestNextPage();

        void onIllegallyRequestedNextPage();
    }

    private boolean pagingEnabled = true;
    private float touchDownX;
    private boolean illegalRequestReported;
    private OnNextPageRequestedListener nextPageRequestedListener;

    public AppIntroViewPager(Context context) {
        super(context);
    }

    public AppIntroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void goToNextSlide() {
        setCurrentItem(getCurrentItem() + 1);
    }

    void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    void setOnNextPageRequestedListener(OnNextPageRequestedListener listener) {
        this.nextPageRequestedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isTouchAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isTouchAllowed(event) && super.onTouchEvent(event);
    }

    /** False while paging is locked, and for a forward swipe the host refuses (reported once per gesture). */
    private boolean isTouchAllowed(MotionEvent event) {
        if (!pagingEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            illegalRequestReported = false;
            return true;
        }
        boolean forward = event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getX() < touchDownX;
        if (forward && nextPageRequestedListener != null && !nextPageRequestedListener.onCanRequestNextPage()) {
            if (!illegalRequestReported) {
                illegalRequestReported = true;
                nextPageRequestedListener.onIllegallyRequestedNextPage();
            }
            return false;
        }
        return true;
    }
}
