package com.obletec.howler.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Sends audio to a wired headset when one is plugged in, and back to the loudspeaker when it is
 * pulled out. Registered at run time for ACTION_HEADSET_PLUG.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(!plugged);
    }
}
