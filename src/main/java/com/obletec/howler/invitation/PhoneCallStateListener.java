/*
 * Watches the phone call state and, once a call ends, checks the last three days of call history
 * to decide whether to post a notification inviting the contact from the first call entry. That
 * number must occur more than three times among valid mobile numbers, must not be in BlackList,
 * must not have been invited in the past 24 hours, and must not match a known user by the MD5 of
 * the number. Posting records the time in InvitationList and attaches two buttons that broadcast
 * to InvitationButtonsReceiver, carrying the phone and name as extras.
 */
package com.obletec.howler.invitation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obletec.howler.R;
import com.obletec.howler.service.Call;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.util.EncryptUtils;
import com.obletec.howler.util.PhoneUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhoneCallStateListener extends PhoneStateListener {
    /**
     * A count must exceed this, so at least 4 calls are needed and 3 is not enough.
     */
    private static final int CALL_TIMES_THRESHOLD = 3;
    private static final int DAYS_OF_HISTORY = 3;
    /**
     * 24 hours: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final int DIFF_TIME_MILLIS = 1000 * 60 * 60 * 24;

    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String ACTION_NOT_NOW = "not now";
    public static final String ACTION_START = "start";

    /**
     * InvitationButtonsReceiver cancels by this ID, and a new push replaces any earlier one still
     * shown.
     */
    public static final int NOTIFICATION_ID = 1111;

    /**
     * Set by ringing or off-hook so that an IDLE state with no call before it triggers no history
     * check.
     */
    private boolean phoneCall = false;
    private final Context context;
    private final CallHistoryProvider callHistoryProvider;
    private final ObletecUserManager obletecUserManager;
    private final InvitationList invitationList = new InvitationList();

    public PhoneCallStateListener(final Context context, final CallHistoryProvider callHistoryProvider,
                                  final ObletecUserManager obletecUserManager) {
        this.context = context;
        this.callHistoryProvider = callHistoryProvider;
        this.obletecUserManager = obletecUserManager;
    }

    @Override
    public void onCallStateChanged(final int state, final String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                phoneCall = true;
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                if (phoneCall) {
                    Log.d("PhoneCallStateListener", "CALL_STATE_IDLE");
                    // Cleared before the check so that a repeated IDLE does not run the query a
                    // second time.
                    phoneCall = false;
                    checkCallHistoryAndPush();
                }
        }
    }

    private void checkCallHistoryAndPush() {
        final Calendar calendar = Calendar.getInstance();
        // The query starts exactly three days before now.
        calendar.add(Calendar.DAY_OF_YEAR, -DAYS_OF_HISTORY);
        callHistoryProvider.queryCallHistory(calendar.getTimeInMillis(), (error, calls) -> {
            if (error == null && calls != null && calls.size() > 0) {
                final String lastCallTargetName = calls.get(0).getName();
                final String lastCallTargetPhone = calls.get(0).getPhone();
                final Map<String, Integer> phones = getPhonesMap(calls);
                // getPhonesMap drops invalid numbers, so without this check phones.get would
                // return null and unboxing it to int would throw.
                if (phones.containsKey(lastCallTargetPhone) &&
                        canShowPushNotification(phones.get(lastCallTargetPhone), lastCallTargetPhone)) {
                    // Users are looked up by the MD5 of the number, and only a number with no
                    // matching user gets the push.
                    ObletecUser targetObletecUser = obletecUserManager.getUserByPhone(EncryptUtils.md5(lastCallTargetPhone));
                    if (null == targetObletecUser) {
                        pushNotification(lastCallTargetName, lastCallTargetPhone);
                    }
                }
            }
        });
    }

    private boolean canShowPushNotification(final int callTimes, final String phone) {
        final BlackList blackList = new BlackList();
        Set<String> phoneBlackList = blackList.getList(context);
        long timeDiff = System.currentTimeMillis() - invitationList.getLastInvitationTime(context, phone);
        // Example: 4 calls pass and 3 fail. A number never invited gives timeDiff = now − 0, which
        // passes. A number invited 2 hours ago gives 7,200,000, which is not above 86,400,000 and
        // fails.
        return callTimes > CALL_TIMES_THRESHOLD && !phoneBlackList.contains(phone) && timeDiff > DIFF_TIME_MILLIS;
    }

    private void pushNotification(final String name, final String phone) {
        // Recorded before the notification is built, so the 24-hour window starts from this push.
        invitationList.recordPhoneInvitation(context, phone);
        final long when = System.currentTimeMillis();

        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent notNowReceiverIntent = new Intent(context, InvitationButtonsReceiver.class);
        notNowReceiverIntent.setAction(ACTION_NOT_NOW);
        notNowReceiverIntent.putExtra(PHONE, phone);
        // Both pending intents use request code 0 but differ in action, so they stay distinct.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with this phone.
        PendingIntent notNowPendingIntent = PendingIntent.getBroadcast(context, 0,
                notNowReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent startReceiverIntent = new Intent(context, InvitationButtonsReceiver.class);
        startReceiverIntent.setAction(ACTION_START);
        startReceiverIntent.putExtra(PHONE, phone);
        startReceiverIntent.putExtra(NAME, name);
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0,
                startReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String title = context.getString(R.string.call_history_push_title);
        final Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .addAction(R.drawable.ic_close_black_18dp, context.getString(R.string.invitation_card_invite_not_now), notNowPendingIntent)
                .addAction(R.drawable.ic_chat_bubble_outline_black_18dp, context.getString(R.string.start), startPendingIntent)
                .setWhen(when)
                .setContentTitle(title)
                .setContentText(String.format(context.getString(R.string.call_history_push_content), phone))
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle().bigText(title))
                .setSound(Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), R.raw.new_message)))
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Counts calls per valid mobile number. For example, calls A, B, A, A, A with only A valid
     * give {A: 4}.
     */
    private Map<String, Integer> getPhonesMap(final List<Call> calls) {
        final Map<String, Integer> phones = new HashMap<>();
        for (Call call : calls) {
            final String phone = call.getPhone();
            if (PhoneUtils.isValidMobilePhoneNumber(phone)) {
                if (phones.containsKey(phone)) {
                    phones.put(phone, phones.get(phone) + 1);
                } else {
                    phones.put(phone, 1);
                }
            }
        }
        return phones;
    }
}
