package com.obletec.howler.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts one activity from another. No transition is set here; callers choose their own.
 */
public class ActivityUtils {

    public static void startOtherActivity(Activity from, Class<?> to, boolean finishCurrent) {
        startOtherActivity(from, to, null, finishCurrent);
    }

    /**
     * The extras, if any, are copied into the intent, so the target reads them with the plain
     * getXxxExtra calls.
     */
    public static void startOtherActivity(Activity from, Class<?> to, Bundle extras,
                                          boolean finishCurrent) {
        Intent intent = new Intent(from, to);
        if (extras != null) {
            intent.putExtras(extras);
        }
        from.startActivity(intent);
        if (finishCurrent) {
            from.finish();
        }
    }
}
