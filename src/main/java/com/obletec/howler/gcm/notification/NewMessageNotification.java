/*
 * Notification for a new chat message that opens the room named in the payload, as
 * OpenRoomNotification does, but with its own title. On execute it also sets the launcher badge to
 * the unread count and syncs events. Only after that sync does it report completion.
 */
package com.obletec.howler.gcm.notification;

import android.content.Context;
import android.util.Log;

import com.obletec.howler.R;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.message.MessageManager;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageNotification extends OpenRoomNotification {

    private static final String TAG = "NewMessageNotification";

    private final EventReceiver eventReceiver;
    private final MessageManager messageManager;

    public NewMessageNotification(Context context, JSONObject serverData,
                                  EventReceiver eventReceiver, MessageManager messageManager) throws JSONException {
        super(context, serverData);
        this.eventReceiver = eventReceiver;
        this.messageManager = messageManager;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.new_message_notification_title);
    }

    @Override
    public void execute(ExecuteHandler handler) {
        // Passing null stops the parent from finishing early; the handler is called only when the
        // event sync below completes.
        super.execute(null);

        int unreadMessageCount = messageManager.getUnreadMessageCount();
        // ShortcutBadger sets the app icon badge to the unread count read from MessageManager just
        // before.
        ShortcutBadger.with(getContext()).count(unreadMessageCount);
        eventReceiver.sync(error-> {
            // The sync error, which may be null, is only logged; completion is signalled either
            // way.
            Log.i(TAG, "Sync event completed", error);
            if (handler != null) {
                handler.onExecuteFinished();
            }
        });

    }
}
