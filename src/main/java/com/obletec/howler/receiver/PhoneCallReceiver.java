/*
 * Registers one call-state listener with the telephony service the first time any instance of this
 * receiver gets a broadcast, and does nothing on later broadcasts. The listener and service handle
 * are kept in static fields, so they outlive the receiver instance. The listener is built from the
 * first broadcast's context and injected call-history and user objects.
 */
package com.obletec.howler.receiver;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.obletec.howler.invitation.PhoneCallStateListener;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.user.ObletecUserManager;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Pass phone call event to {@link PhoneCallStateListener}. The listener is registered once
 * and kept for the lifetime of the process.
 */
public class PhoneCallReceiver extends RoboBroadcastReceiver {

    /**
     * Static so every instance sees whether registration already happened; null means no listener
     * has been registered yet in this process.
     */
    static TelephonyManager telephonyManager;
    static PhoneCallStateListener phoneCallStateListener;

    @Inject
    CallHistoryProvider callHistoryProvider;

    @Inject
    ObletecUserManager obletecUserManager;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);

        // Only the first broadcast registers; without this check each call event would add another
        // listener and events would be handled more than once.
        if(telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneCallStateListener = new PhoneCallStateListener(context, callHistoryProvider, obletecUserManager);
            telephonyManager.listen(phoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
