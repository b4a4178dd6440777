package com.obletec.howler.util;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {

    /**
     * Elevation in pixels; it has no effect below API 21.
     */
    public static void setElevation(View view, float px) {
        ViewCompat.setElevation(view, px);
    }
}
