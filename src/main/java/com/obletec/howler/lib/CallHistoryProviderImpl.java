/*
 * Reads call-log entries made since a given time and reports them, newest first, to a callback.
 * queryCallHistory starts a new thread for each request. That thread runs readCalls and hands
 * either the list or the failure to the handler, on that same thread. readCalls queries the
 * call-log provider, then normalises each number with the injected PhoneNumberUtils for the SIM's
 * region.
 */
package com.obletec.howler.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.google.inject.Inject;
import com.obletec.howler.service.Call;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.util.CountryUtils;
import com.obletec.howler.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the call log on a worker thread and calls the handler there. Numbers are put in the app's
 * form using the SIM's country; a number that does not parse is kept as logged.
 */
public class CallHistoryProviderImpl implements CallHistoryProvider {
    private final Context context;
    private final PhoneNumberUtils phoneNumberUtils;

    @Inject
    public CallHistoryProviderImpl(Context context, PhoneNumberUtils phoneNumberUtils) {
        // Only the application context is kept, so a caller's Activity is not held while the
        // worker thread runs.
        this.context = context.getApplicationContext();
        this.phoneNumberUtils = phoneNumberUtils;
    }

    @Override
    public void queryCallHistory(final long sinceMillis, final QueryCallHistoryHandler handler) {
        new Thread(() -> {
            List<Call> calls;
            // Any exception from readCalls, including the one for a null cursor, reaches the
            // handler as the error with a null list; on success the error is null.
            try {
                calls = readCalls(sinceMillis);
            } catch (Exception e) {
                handler.onCallHistoryQueried(e, null);
                return;
            }
            handler.onCallHistoryQueried(null, calls);
        }).start();
    }

    private List<Call> readCalls(long sinceMillis) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // The projection order fixes the cursor indexes used below: 0 is the number and 1 is the
        // cached contact name.
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME},
                CallLog.Calls.DATE + " >= ?", new String[]{String.valueOf(sinceMillis)},
                CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
            throw new Exception("Call log unavailable");
        }
        String region = CountryUtils.getCurrentSIMCountry(context).region;
        List<Call> calls = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                String phone = phoneNumberUtils.parse(number, region);
                calls.add(new Call(cursor.getString(1), phone != null ? phone : number));
            }
        } finally {
            cursor.close();
        }
        return calls;
    }
}
