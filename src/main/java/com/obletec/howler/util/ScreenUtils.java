package com.obletec.howler.util;

import android.content.Context;

public class ScreenUtils {

    /**
     * Rounds to the nearest pixel, e.g. 16dp at density 2.625 gives 42.
     */
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
