/*
 * A LinearLayout that takes every touch event given to its own onTouchEvent, logging the x and y
 * of down and move events. It also claims hover events for itself instead of passing them to its
 * children.
 */
package com.priveren.bp.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyAnimationLinearLayout extends LinearLayout {

    private final String TAG = MyAnimationLinearLayout.class.getSimpleName();

    public MyAnimationLinearLayout(Context context) {
        super(context);
    }

    public MyAnimationLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAnimationLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true sends hover events to this layout's own hover handling, not to the child
     * under the pointer.
     */
    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, String.format("ACTION_DOWN | x:%s y:%s", event.getX() + "", event.getY() + ""));
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, String.format("ACTION_MOVE | x:%s y:%s", event.getX() + "", event.getY() + ""));
                break;
        }
        // Returning true for ACTION_DOWN makes this view the gesture's target, so the move events
        // that follow arrive here and get logged.
        return true;
    }

}
