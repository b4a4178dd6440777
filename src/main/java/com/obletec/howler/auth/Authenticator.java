/*
 * Drives phone-based sign-up against the HTTP API and keeps the resulting access token. The steps
 * run in order: registerPhone stores the phone and region and posts them, verifyPhone sends the
 * received code and keeps the returned register token, and registerUser posts name, phone and
 * token. registerUser then stores the access token as the session, refreshes Me and opens the
 * event receiver. Login state is just a non-empty token in the keychain. The collaborators arrive
 * through setters and must be set before any method that dereferences them runs.
 */
package com.obletec.howler.auth;

import com.google.common.base.Preconditions;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Keychain;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;
import com.obletec.howler.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class Authenticator {
    private Me me;
    private Keychain keychain;
    private HttpClient httpClient;

    /**
     * Counts phone registration responses reported to the tracker; because of the post-increment,
     * the first report carries 0.
     */
    private int registerAttemptCount = 0;

    public void setMe(Me me) {
        this.me = me;
    }

    public Me getMe() {
        return me;
    }

    public void setKeychain(Keychain keychain) {
        this.keychain = keychain;
    }

    public Keychain getKeychain() {
        return keychain;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public HttpClient getHttpClient() {
        return this.httpClient;
    }

    public interface RegisterPhoneHandler {
        void onRegisterCompleted(Exception error);
    }

    public interface RegisterParseInstallationIdHandler {
        void onRegisterCompleted(Exception error);
    }

    public interface SessionUpdateListener {
        void onSessionUpdate(Session session);
    }

    /**
     * A copy-on-write set ignores duplicate listeners and lets a listener add or remove listeners
     * while notification iterates over a snapshot.
     */
    private final Set<SessionUpdateListener> sessionUpdateListenerSet = new CopyOnWriteArraySet<SessionUpdateListener>();

    public void addSessionUpdateListener(SessionUpdateListener listener) {
        sessionUpdateListenerSet.add(listener);
    }

    public void removeSessionUpdateListener(SessionUpdateListener listener) {
        sessionUpdateListenerSet.remove(listener);
    }

    /**
     * True while the keychain holds a non-empty token; registerUser stores one and reset() removes
     * it.
     */
    public boolean isLoggedIn() {
        return !StringUtils.isEmpty(keychain.getString(ACCESS_TOKEN_KEY));
    }

    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String REGISTERED_REMOTE_NOTIFICATION = "registered_remote_notification";

    private SharedPreferences sharedPreferences;

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Hands the new session to the HTTP client and event receiver first, then persists the token,
     * and only then notifies listeners, so a listener sees both already holding the new session.
     * Requires httpClient, eventReceiver and keychain to be set.
     */
    private void setAccessToken(String accessToken) {
        Session session = new Session(accessToken);
        httpClient.setSession(session);
        eventReceiver.setSession(session);

        keychain.put(ACCESS_TOKEN_KEY, accessToken);
        keychain.sync();

        for (SessionUpdateListener listener : sessionUpdateListenerSet) {
            listener.onSessionUpdate(session);
        }
    }

    private EventReceiver eventReceiver;

    public void setEventReceiver(EventReceiver eventReceiver) {
        this.eventReceiver = eventReceiver;
    }

    public boolean isRegisteredRemoteNotification() {
        return sharedPreferences.getBoolean(REGISTERED_REMOTE_NOTIFICATION);
    }

    /**
     * Only removes the stored token, which makes isLoggedIn false; the session objects already
     * handed out are not touched.
     */
    public void reset() {
        keychain.remove(ACCESS_TOKEN_KEY);
        keychain.sync();
    }

    public static final String TYPE_PHONE = "phone";

    /**
     * Registration state carried between steps: registerPhone sets phone and region, verifyPhone
     * sets registerToken, and registerUser reads all three.
     */
    private String phone;
    private String registerToken;
    private String region;

    void setPhone(String phone) {
        this.phone = phone;
    }

    void setRegisterToken(String registerToken) {
        this.registerToken = registerToken;
    }

    String getPhone() {
        return this.phone;
    }

    String getRegisterToken() {
        return this.registerToken;
    }

    /**
     * POST /phones
     * Content-Type: application/json
     * { "phone": ..., "loc": ... }
     */
    public void registerPhone(String phone, String region, final RegisterPhoneHandler handler) {
        Preconditions.checkNotNull(phone);
        Preconditions.checkNotNull(region);

        // Stored before the request and whatever its outcome, so verifyPhone can read the phone;
        // region is later copied into Me by registerUser.
        this.phone = phone;
        this.region = region;

        Map<String, String> jsonMap = new HashMap<String, String>(1);

        jsonMap.put("phone", phone);
        jsonMap.put("loc", region);

        JSONObject jsonObject = new JSONObject(jsonMap);

        httpClient.post("/phones", null, jsonObject, new HttpClient.HttpResponseHandler() {

            @Override
            public void onResponse(HttpException error, JSONObject response) {
                // The response body is ignored and only the error is passed on. With a null
                // handler nothing is tracked and the attempt count does not advance.
                if (handler != null) {
                    EventTracker.getInstance().registerInputPhone(phone, registerAttemptCount++);
                    handler.onRegisterCompleted(error);
                }
            }
        });
    }

    public interface VerifyPhoneHandler {
        void onVerifyPhoneCompleted(Exception error);
    }

    /**
     * POST /verifications
     * Content-Type: application/json
     * { "type": "phone", "phone": ..., "code": ... }
     */
    public void verifyPhone(String code, final VerifyPhoneHandler handler) {
        // Requires registerPhone to have run first, since the phone comes from the field it set.
        Preconditions.checkNotNull(phone);
        Preconditions.checkNotNull(code);

        Log.fine(this, "Verify phone: " + phone);

        Map<String, String> jsonMap = new HashMap<String, String>();

        jsonMap.put("type", TYPE_PHONE);
        jsonMap.put("phone", this.phone);
        jsonMap.put("code", code);

        JSONObject jsonObject = new JSONObject(jsonMap);

        httpClient.post("/verifications", null, jsonObject, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException error, JSONObject response) {
                Exception responseError = error;

                // A response without register_token turns success into a JSONException handed to
                // the handler, and the stored token is left as it was.
                if (error == null) {
                    try {
                        EventTracker.getInstance().registerInputSms();

                        String registerToken = response.getString("register_token");

                        setRegisterToken(registerToken);

                        setPhone(phone);
                    } catch (JSONException e) {
                        responseError = e;
                    }
                }

                if (handler != null) {
                    handler.onVerifyPhoneCompleted(responseError);
                }
            }
        });
    }

    /**
     * POST /users
     * Content-Type: multipart/form-data
     * {
     * "name": ...,
     * "phone": ...,
     * "register_type": "phone",
     * "register_token": ...,
     * file: (avatar)                           // 头像文件, 可选
     * }
     */
    public void registerUser(String userName, File avatarImageFile, final RegisterPhoneHandler handler) {
        // Unlike the earlier steps the handler is required here, because every response path calls
        // it.
        Preconditions.checkNotNull(userName);
        Preconditions.checkNotNull(handler);

        Log.fine(this, "Register user with name: " + userName);

        // Sent as form fields next to the optional avatar; the register token is null unless
        // verifyPhone succeeded, and the phone is null unless registerPhone ran.
        JSONObject postArgs = new JSONObject();
        try {
            postArgs.put("register_token", getRegisterToken());
            postArgs.put("register_type", TYPE_PHONE);
            postArgs.put("phone", getPhone());
            postArgs.put("name", userName);

            Map<String, File> files = new HashMap<String, File>();
            if (avatarImageFile != null) {
                files.put("file", avatarImageFile);
            }

            // Tracked before the request is sent, so it is recorded whatever the outcome; the
            // phone is reported with a leading plus sign.
            EventTracker.getInstance().registerComplete(userName, "+" + getPhone(), avatarImageFile != null);

            httpClient.post("/users", postArgs, files, new HttpClient.HttpResponseHandler() {
                                                     @Override
                                                     public void onResponse(HttpException error, JSONObject response) {
                                                         // On success the token is stored and broadcast
                                                         // before Me is updated and refreshed; a body without
                                                         // access_token is logged and reported as the error.
                                                         if (error == null) {
                                                             try {
                                                                 String accessToken = response.getString("access_token");
                                                                 setAccessToken(accessToken);

                                                                 me.setPhone(phone);
                                                                 me.setRegion(region);

                                                                 getMe(handler);
                                                             } catch (JSONException e) {
                                                                 ExceptionLogger.getInstance().log(e);
                                                                 handler.onRegisterCompleted(e);
                                                             }
                                                         } else {
                                                             handler.onRegisterCompleted(error);
                                                         }
                                                     }
                                                 }

                    , null);
        } catch (JSONException e) {
            // A failure while building the fields is rethrown unchecked rather than passed to the
            // handler.
            throw new RuntimeException(e);
        }
    }

    /**
     * Refreshes Me from the server and, on success, identifies the user to the tracker, picks
     * where event reading starts and opens the event receiver; the handler gets the result either
     * way.
     */
    private void getMe(final RegisterPhoneHandler handler) {
        me.updateMeFromServer(new Me.UpdateMeHandler() {
            @Override
            public void onUpdateMeCompleted(Exception error, String myId) {
                if (error == null) {
                    EventTracker.getInstance().identify(myId);

                    // Accounts joined under 24 hours ago (86,400,000 ms) start from event time 0.
                    // For example, a join 3 hours ago gives 10,800,000 ms, below the limit, so the
                    // receiver starts from 0; older accounts start from now.
                    if (System.currentTimeMillis() - me.getJoinTime() < 86400 * 1000) {
                        Log.fine(this, "New join user, set last event time to 0");
                        eventReceiver.setLastEventTime(0);
                    } else {
                        eventReceiver.setLastEventTime(System.currentTimeMillis());
                    }
                    eventReceiver.open();
                }
                handler.onRegisterCompleted(error);
            }
        });
    }

    /**
     * POST /parse/installations/{installation_id}
     * Content-Type: application/json
     * {}
     */
    public void registerParseInstallationId(String installationId, final RegisterParseInstallationIdHandler handler) {
        // The id is inserted into the path as given, and the body is an empty JSON object.
        String path = String.format("/parse/installations/%s", installationId);

        JSONObject json = new JSONObject();

        httpClient.post(path, null, json, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException error, JSONObject response) {
                // Only a successful post sets the flag read by isRegisteredRemoteNotification; the
                // handler is required because it is always called.
                if (error == null) {
                    sharedPreferences.put(REGISTERED_REMOTE_NOTIFICATION, true);
                    sharedPreferences.sync();
                }

                handler.onRegisterCompleted(error);
            }
        });
    }
}
