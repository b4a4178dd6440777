package com.obletec.howler.util;

import android.content.Context;

import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.AppErrorCode;
import com.obletec.howler.R;

/**
 * Turns an AppError into the text shown to the user: errors with a code get the app's own string,
 * others keep the message they carry.
 */
public class AppErrorMessageFactory {
    private final Context context;

    @Inject
    public AppErrorMessageFactory(Context context) {
        this.context = context;
    }

    public String getLocalizedString(AppError appError) {
        AppErrorCode code = appError.getErrorCode();
        if (code == AppErrorCode.PHONE_NUMBER_PARSE_FAILED) {
            return context.getString(R.string.register_phone_parse_failed);
        } else if (code == AppErrorCode.PHONE_EXISTS) {
            return context.getString(R.string.app_error_phone_exists);
        }
        return appError.getLocalizedUserMessage();
    }
}
