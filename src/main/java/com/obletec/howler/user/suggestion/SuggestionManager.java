package com.obletec.howler.user.suggestion;

import com.obletec.howler.service.Call;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.service.DeviceInfoProvider;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.user.LocalUser;
import com.obletec.howler.user.LocalUserManager;
import com.obletec.howler.util.Log;

/**
 * Scores the address-book contacts that are not yet users by how often they were called lately;
 * the highest scores are suggested.
 */
public class SuggestionManager {
    private static final long CALL_HISTORY_PERIOD_MS = 30L * 24 * 60 * 60 * 1000;

    private final LocalUserManager localUserManager;
    private final CallHistoryProvider callHistoryProvider;

    /**
     * The scores are worked out on the device, so the HTTP client, device info and preferences are
     * not kept.
     */
    public SuggestionManager(HttpClient httpClient, DeviceInfoProvider deviceInfoProvider,
                             LocalUserManager localUserManager, CallHistoryProvider callHistoryProvider,
                             SharedPreferences sharedPreferences) {
        this.localUserManager = localUserManager;
        this.callHistoryProvider = callHistoryProvider;
    }

    /**
     * A contact's score is the number of calls with any of its numbers in the last 30 days. Only
     * changed scores are written. The handler is always called, with an error only when the
     * scores could not be written.
     */
    public void refreshScore(final RefreshScoreHandler handler) {
        long since = System.currentTimeMillis() - CALL_HISTORY_PERIOD_MS;
        callHistoryProvider.queryCallHistory(since, (error, calls) -> {
            if (error != null) {
                // Without the call log the scores stay as they are; contact sync itself did not fail.
                Log.warning(this, "Call history unavailable, scores kept: " + error);
                handler.onRefreshCompleted(null);
                return;
            }
            try {
                for (LocalUser localUser : localUserManager.getLocalUsers()) {
                    long score = 0;
                    for (Call call : calls) {
                        if (call.getPhone() != null && localUser.containPhone(call.getPhone())) {
                            score++;
                        }
                    }
                    if (score != localUser.getRelevanceScore()) {
                        localUserManager.updateScore(localUser.getContactId(), score);
                    }
                }
                handler.onRefreshCompleted(null);
            } catch (Exception e) {
                handler.onRefreshCompleted(e);
            }
        });
    }

    public interface RefreshScoreHandler {
        void onRefreshCompleted(Exception e);
    }
}
