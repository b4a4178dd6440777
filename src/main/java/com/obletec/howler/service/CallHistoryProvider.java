package com.obletec.howler.service;

import java.util.List;

/**
 * Reads the phone's call log. Results arrive through the handler, newest call first.
 */
public interface CallHistoryProvider {
    interface QueryCallHistoryHandler {
        void onCallHistoryQueried(Exception error, List<Call> calls);
    }

    void queryCallHistory(long sinceMillis, QueryCallHistoryHandler handler);
}
