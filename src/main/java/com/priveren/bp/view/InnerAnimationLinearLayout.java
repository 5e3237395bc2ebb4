/*
 * A LinearLayout that logs the x and y of touch-down and move events it receives, then declines
 * them so the gesture goes back to its parent. It also leaves hover events to its children.
 */
package com.priveren.bp.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InnerAnimationLinearLayout extends LinearLayout {

    private final String TAG = InnerAnimationLinearLayout.class.getSimpleName();

    public InnerAnimationLinearLayout(Context context) {
        super(context);
    }

    public InnerAnimationLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InnerAnimationLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false lets hover events go on to the child under the pointer.
     */
    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return false;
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
        // Returning false, even for ACTION_DOWN, gives the gesture back to the parent, which then
        // gets the later events of that gesture.
        return false;
    }

}
