/*
 * Notification whose content is either a given string or a localized string resource looked up
 * from the payload's alert.loc-key and formatted with alert.loc-args. The title is always the
 * text_notification_title resource.
 */
package com.obletec.howler.gcm.notification;

import android.content.Context;

import com.obletec.howler.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextPushNotification extends PushNotification {

    private String content;

    public TextPushNotification(Context context, JSONObject serverData) throws JSONException {
        super(context);
        String packageName = context.getPackageName();
        String locKey = serverData.getJSONObject("alert").getString("loc-key");
        // getIdentifier returns 0 when no string resource has that name.
        int id = context.getResources().getIdentifier(locKey, "string", packageName);
        if (id == 0) {
            // fall back to locKey with placeholders stripped and whitespace turned into underscores
            String trimStr = locKey.replaceAll("\\s*%[0-9]\\$@\\s*", " ").trim()
                    .replaceAll("\\s+", "_");
            // For example, loc-key "%1$@ sent %2$@ a file" becomes " sent a file", then "sent a
            // file" once trimmed, then "sent_a_file".
            id = context.getResources().getIdentifier(trimStr, "string", packageName);
        }
        // If neither name matches, content stays null and loc-args is never read.
        if (id != 0) {
            JSONArray locArgs = serverData.getJSONObject("alert").getJSONArray("loc-args");
            String[] args = new String[locArgs.length()];
            for (int i = 0; i < locArgs.length(); i++) {
                args[i] = locArgs.getString(i);
            }
            // The resource's format placeholders are filled from args in loc-args order.
            this.content = context.getString(id, args);
        }
    }

    public TextPushNotification(Context context, String content) {
        super(context);
        this.content = content;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.text_notification_title);
    }

    @Override
    public String getContent() {
        return content;
    }
}
