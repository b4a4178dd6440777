/*
 * Maps an incoming push Bundle to a PushNotification. A bundle with an "mp_message" string becomes
 * a plain text notification at once. Otherwise the JSON under PARSE_DATA is parsed, and its "t"
 * code picks the class from three fixed sets. Lesson reminders are handed to
 * LessonNotificationFactory, and any other code falls back to TextPushNotification. Null comes
 * back when no type is found or when the lesson factory returns null.
 */
package com.obletec.howler.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.gcm.notification.NewMessageNotification;
import com.obletec.howler.gcm.notification.PushNotification;
import com.obletec.howler.gcm.notification.RoomCreateNotification;
import com.obletec.howler.gcm.notification.TextPushNotification;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.util.JsonUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationFactory {

    private static final String TAG = "PushNotificationFactory";

    /**
     * Filled once in the static block below; type codes are matched exactly against them.
     */
    private static final Set<String> newMessageTypes;
    private static final Set<String> roomCreateTypes;
    private static final Set<String> lessonRemindTypes;

    static {
        newMessageTypes = new HashSet<String>();
        newMessageTypes.add("ma");
        newMessageTypes.add("mag");
        newMessageTypes.add("magn");
        newMessageTypes.add("mp");
        newMessageTypes.add("mpg");
        newMessageTypes.add("mpgn");

        roomCreateTypes = new HashSet<String>();
        roomCreateTypes.add("rc");
        roomCreateTypes.add("rcn");

        lessonRemindTypes = new HashSet<String>();
        lessonRemindTypes.add("omsgv");
        lessonRemindTypes.add("ocrv");
        lessonRemindTypes.add("omav");
    }

    @Inject
    LessonNotificationFactory lessonNotificationFactory;

    @Inject
    MessageManager messageManager;

    @Inject
    EventReceiver eventReceiver;

    @Inject
    Context context;

    public PushNotification createPushNotification(Bundle bundle) throws JSONException {
        PushNotification notification = null;

        // Checked before PARSE_DATA, so a bundle carrying both keys ignores the Parse payload.
        if (bundle.containsKey("mp_message")) {
            String message = bundle.getString("mp_message");
            notification = new TextPushNotification(context, message);
            return notification;
        }
        JSONObject data = fetchData(bundle);
        String type = JsonUtils.optString(data, "t");

        // When optString gives no type, notification stays null and PushNotificationService logs
        // the bundle as unknown.
        if (type != null) {
            if (newMessageTypes.contains(type)) {
                notification = new NewMessageNotification(context, data, eventReceiver, messageManager);
            } else if (roomCreateTypes.contains(type)) {
                notification = new RoomCreateNotification(context, data);
            } else if (lessonRemindTypes.contains(type)) {
                notification = lessonNotificationFactory.create(context, data);
            } else {
                // The fallback still reads alert.loc-key from the payload, so a payload without
                // "alert" makes this constructor throw JSONException.
                notification = new TextPushNotification(context, data);
            }
        }

        return notification;
    }

    /**
     * Parses the JSON string stored under PARSE_DATA, an empty object when there is none. A parse
     * failure is logged and rethrown unchanged.
     */
    private JSONObject fetchData(Bundle pushBundle) throws JSONException {
        JSONObject data;
        try {
            String dataString = pushBundle.getString(ParseNotificationService.PARSE_DATA, "{}");
            data = new JSONObject(dataString);
        } catch (JSONException jsonException) {
            Log.e(TAG, "can not fetch Parse Data ");
            throw jsonException;
        }
        return data;
    }
}
