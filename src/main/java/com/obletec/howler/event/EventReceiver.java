/*
 * Keeps the client in step with server events: an HTTP sync fetches events since the stored last
 * event time, and a web socket then streams further events. Both paths go through processEvents,
 * which runs each event and advances the persisted last event time, so a reconnect resumes where
 * processing stopped. Opening is deferred while a sync is in flight and completed by the sync's
 * callback. Socket closes and errors schedule retries with doubling delays, and reachability
 * changes close the socket or reopen one that a network loss closed.
 */
package com.obletec.howler.event;

import com.obletec.howler.auth.Session;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.NetworkReachability;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.WebSocketError;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReceiver implements NetworkReachability.NetworkReachabilityListener,
        WebSocketClient.WebSocketClientListener {
    /**
     * Retry delays start at 1 s and double on each retry up to 30 s; a successful open resets
     * them.
     */
    private static final long DEFAULT_RETRY_DELAY_MS = 1 * 1000;
    private static final long MAX_RETRY_DELAY_MS = 30 * 1000;

    public enum NetStatus {
        WIFI, WANN, DISCONNECT
    }

    public interface SyncHandler {
        void onSyncCompleted(Exception error);
    }

    public enum State {
        OPENING, CONNECTED, RETRYING, CLOSED
    }

    private long retryDelayMs = DEFAULT_RETRY_DELAY_MS;

    /**
     * CLOSED means the app or a network loss closed the socket; onClose and network errors do not
     * retry in that state.
     */
    private State state = State.CLOSED;

    /**
     * Stops overlapping syncs and tells open() to leave connecting to the sync callback.
     */
    private boolean isSyncing = false;

    /**
     * Set when a network loss closed the socket. Only such a socket is reopened when the network
     * returns; one the app closed stays closed.
     */
    private boolean closedByNetworkLoss = false;

    /** The retry waiting to run; close() and a newer retry drop it. */
    private Runnable pendingRetry;

    private String webSocketURL;

    private final WebSocketClient webSocketClient;
    private final RemoteEventFactory remoteEventFactory;
    private final SharedPreferences sharedPreferences;
    private final Handler handler;
    private final NetworkReachability networkReachability;
    private final HttpClient httpClient;

    private Session session;

    public EventReceiver(String webSocketURL,
                         Session session,
                         WebSocketClient webSocketClient,
                         RemoteEventFactory remoteEventFactory,
                         SharedPreferences sharedPreferences,
                         Handler handler,
                         NetworkReachability networkReachability,
                         HttpClient httpClient) {
        this.webSocketURL = webSocketURL;
        this.webSocketClient = webSocketClient;
        this.webSocketClient.setListener(this);
        this.remoteEventFactory = remoteEventFactory;
        this.sharedPreferences = sharedPreferences;
        this.session = session;
        this.handler = handler;
        this.networkReachability = networkReachability;
        this.networkReachability.setListener(this);
        this.httpClient = httpClient;
    }

    public State getState() {
        return state;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void sync(final SyncHandler syncHandler) {
        // A second call while one is running only logs, and its handler is never called.
        if (isSyncing) {
            Log.fine(this, "Already syncing. Please sync after previous operation completed");
        } else {
            isSyncing = true;

            Map<String, String> queryString = new HashMap<String, String>();
            queryString.put("last_modified_time", String.valueOf(getLastEventTime()));

            httpClient.get("/events", queryString, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException error, JSONObject response) {
                    if (error != null) {
                        syncHandler.onSyncCompleted(error);
                    } else {
                        try {
                            processEvents(response.getJSONArray("events"));
                            syncHandler.onSyncCompleted(null);
                        } catch (JSONException e) {
                            syncHandler.onSyncCompleted(e);
                        }
                    }

                    // Cleared after the handler runs, on every outcome; if open() was called
                    // meanwhile, the connection it deferred is made now.
                    isSyncing = false;

                    if (state == State.OPENING) {
                        open();
                    }
                }
            });
        }
    }

    public void open() {
        state = State.OPENING;

        // During a sync only the state is set, and the sync callback calls open() again. The URL
        // carries the session token and the last event time, so the session must be set before
        // this runs.
        if (!isSyncing) {
            String url = webSocketURL +
                    "?access_token=" + session.getAccessToken() +
                    "&last_modified_time=" + getLastEventTime();
            webSocketClient.connectWithURL(url);
        }
    }

    /**
     * Clearing pendingRetry makes a waiting retry do nothing, and clearing closedByNetworkLoss
     * stops a later network return from reopening.
     */
    public void close() {
        state = State.CLOSED;
        closedByNetworkLoss = false;
        pendingRetry = null;
        webSocketClient.close();
    }

    /**
     * Removes the stored time, so getLastEventTime falls back to 0.
     */
    public void reset() {
        sharedPreferences.remove(LAST_EVENT_TIME_KEY);
        sharedPreferences.sync();
    }

    static final String LAST_EVENT_TIME_KEY = "LAST_EVENT_TIME_KEY";

    public void setLastEventTime(long lastEventTime) {
        sharedPreferences.put(LAST_EVENT_TIME_KEY, lastEventTime);
        sharedPreferences.sync();
    }

    public long getLastEventTime() {
        return sharedPreferences.getLong(LAST_EVENT_TIME_KEY, 0);
    }

    public void setWebSocketURL(String webSocketURL) {
        this.webSocketURL = webSocketURL;
    }

    /**
     * Ignored while a retry is already waiting, so an error and a close for the same socket
     * schedule one retry, not two.
     */
    private void retry() {
        if (state != State.RETRYING) {
            Log.info(this, "retry open after " + retryDelayMs + "ms");
            state = State.RETRYING;

            pendingRetry = new Runnable() {
                @Override
                public void run() {
                    // A close() while waiting cancels the retry, even if the socket is opened and
                    // retrying again by now.
                    if (state == State.RETRYING && pendingRetry == this) {
                        // Doubles before reopening so the next retry waits longer: 1000 ms, then
                        // 2000, 4000, 8000 and 16000, then 32000 capped to 30000 and held there.
                        retryDelayMs = Math.min(MAX_RETRY_DELAY_MS, retryDelayMs *= 2);
                        open();
                    }
                }
            };
            handler.postDelayed(pendingRetry, retryDelayMs);
        }
    }

    @Override
    public void onOpen() {
        Log.info(this, "web socket opened");
        retryDelayMs = DEFAULT_RETRY_DELAY_MS;
        state = State.CONNECTED;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.info(this, "web socket closed for reason: " + reason);

        // close() sets CLOSED before closing the socket, so a close the app asked for does not
        // trigger a retry.
        if (state != State.CLOSED) {
            retry();
        }
    }

    @Override
    public void onError(WebSocketError error) {
        Log.severe(this, "web socket error " + error.getErrorCode());

        // A server error retries in any state, a network error only when the app has not closed
        // the socket, and other codes are only logged.
        switch (error.getErrorCode()) {
            case SERVER_INTERNAL_ERROR_CODE: {
                retry();
                break;
            }
            case NETWORK_ERROR_CODE: {
                if (state != State.CLOSED) {
                    retry();
                }
                break;
            }
            default: { }
        }
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONArray events = new JSONArray(message);
            processEvents(events);
        } catch (JSONException e) {
            Log.warning(this, "malformed json received: " + message);
        }
    }

    /**
     * Events are applied in array order. Each one at or after the stored time runs and moves the
     * time forward, so an event at exactly the stored time runs again. Older ones are skipped, and
     * one that fails to parse or run is logged without stopping the rest. For example, with a
     * stored time of 1000, events at 900, 1000 and 1200 skip the first, run the other two and
     * leave 1200 stored.
     */
    private void processEvents(JSONArray events) throws JSONException {
        Log.info(this, "Received event: " + events.toString(2));

        int len = events.length();
        for (int i = 0; i < len; ++i) {
            try {
                JSONObject jsonObject = events.getJSONObject(i);
                RemoteEvent remoteEvent = remoteEventFactory.createRemoteEvent(jsonObject);
                long eventTime = remoteEvent.getDate().getTime();
                if (eventTime >= getLastEventTime()) {
                    remoteEvent.execute();
                    setLastEventTime(eventTime);
                } else {
                    Log.info(this, "Skip outdated event " + jsonObject);
                }
            } catch (Exception e) {
                Log.severe(this, "Event error", e);
            }
        }

        sharedPreferences.sync();
    }

    @Override
    public void onNetworkStatusChanged(NetStatus netStatus) {
        // Reconnects only a socket the network loss closed, leaving an open or retrying connection
        // alone. Losing the network closes it, which also stops retries.
        if (netStatus == NetStatus.WANN || netStatus == NetStatus.WIFI) {
            if (state == State.CLOSED && closedByNetworkLoss) {
                open();
            }
        } else {
            // close() resets closedByNetworkLoss, so the flag is set after it; it records whether
            // the socket was open, opening or retrying when the network went away.
            boolean wasOpen = state != State.CLOSED;
            close();
            closedByNetworkLoss = wasOpen;
        }
    }
}
