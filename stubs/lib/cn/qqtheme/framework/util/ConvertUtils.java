/*
 * Stand-in for the AndroidPicker library's ConvertUtils, which is not served by any registry
 * here; written from this app's uses.
 */
package cn.qqtheme.framework.util;

import android.content.Context;

public class ConvertUtils {
    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int toPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
