package com.priveren.bp.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

/**
 * A row that swipes left to show its menu. It holds one horizontal layout: the content, as wide
 * as the row, then the menu. A swipe past half the menu's width opens it, a shorter one closes it.
 * An opened row hands itself to its RecyclerView's MyRecyclerViewAdapter, which keeps one row
 * open.
 */
public class SlidingMenu extends HorizontalScrollView {
    private int mMenuWidth;
    private boolean mOpen = false;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup wrapper = (ViewGroup) getChildAt(0);
        wrapper.getChildAt(0).getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        mMenuWidth = wrapper.getChildAt(1).getLayoutParams().width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (getScrollX() > mMenuWidth / 2) {
                openMenu();
            } else {
                closeMenu();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void openMenu() {
        smoothScrollTo(mMenuWidth, 0);
        mOpen = true;
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof RecyclerView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            RecyclerView.Adapter adapter = ((RecyclerView) parent).getAdapter();
            if (adapter instanceof MyRecyclerViewAdapter) {
                ((MyRecyclerViewAdapter) adapter).holdOpenMenu(this);
            }
        }
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void closeMenu() {
        smoothScrollTo(0, 0);
        mOpen = false;
    }

    /**
     * Closes without the scroll animation, for a row that is being rebound.
     */
    public void closeMenuFast() {
        scrollTo(0, 0);
        mOpen = false;
    }
}
