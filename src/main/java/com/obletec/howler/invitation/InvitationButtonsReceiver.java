/*
 * Handles the two action buttons of the call-history invitation notification. "Not now" adds the
 * phone to BlackList so it is not offered again. "Start" creates a direct room with that phone and
 * opens it if the user is logged in; otherwise it opens the main screen. After either branch, and
 * for any other action, the notification with the shared ID is cancelled. handleReceive stores the
 * context in a field first, because the asynchronous room callback and openApp both need it.
 */
package com.obletec.howler.invitation;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.obletec.howler.HowlerService;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.contacts.ContactActivity;

import roboguice.receiver.RoboBroadcastReceiver;

public class InvitationButtonsReceiver extends RoboBroadcastReceiver {
    /**
     * Overwritten on each receive, so it always holds the context of the most recent broadcast.
     */
    private Context context;
    @Inject
    HowlerService howlerService;
    @Inject
    RoomManager roomManager;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        this.context = context;
        final String action = intent.getAction();
        final String phone = intent.getStringExtra(PhoneCallStateListener.PHONE);

        if (action.equals(PhoneCallStateListener.ACTION_NOT_NOW)) {
            final BlackList blackList = new BlackList();
            blackList.add(context, phone);
            EventTracker.getInstance().dismissCallPush();
        } else if (action.equals(PhoneCallStateListener.ACTION_START)) {
            // Without a login no room can be created, so the user is sent into the app instead.
            if (howlerService.getAuthenticator().isLoggedIn()) {
                final String name = intent.getStringExtra(PhoneCallStateListener.NAME);
                EventTracker.getInstance().invitationFromCallPush(phone);
                sendInvitationAndCreateRoom(name, phone);
            } else {
                openApp();
            }
        }

        // 关闭通知
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PhoneCallStateListener.NOTIFICATION_ID);
    }

    private void sendInvitationAndCreateRoom(final String name, final String phone) {
        // Runs asynchronously; on error the callback does nothing, so no screen opens and only the
        // notification cancel in handleReceive takes effect.
        roomManager.createDirectRoomByPhone(phone, name, (error, room) -> {
            if (error == null) {
                final Intent openRoomIntent = new Intent(context, ContactActivity.class);
                openRoomIntent.putExtra("room_id", room.getId());
                openRoomIntent.putExtra("open_room", true);
                // A receiver's context is not an activity, so Android requires NEW_TASK to start
                // an activity from it.
                openRoomIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openRoomIntent);

                // 关闭通知下拉页面
                final Intent closeDialogIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeDialogIntent);
            }
        });
    }

    private void openApp() {
        final Intent openAppIntent = new Intent(context, MainActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openAppIntent);

        // 关闭通知下拉页面
        final Intent closeDialogIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialogIntent);
    }
}
