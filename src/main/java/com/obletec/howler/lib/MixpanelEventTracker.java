/*
 * Forwards the tracking hooks of EventTracker to one Mixpanel instance obtained with a fixed
 * project token in the constructor; events go to track, while increments, profile updates and push
 * setup go to the People API.
 */
package com.obletec.howler.lib;

import android.content.Context;

import com.obletec.howler.service.EventTracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class MixpanelEventTracker extends EventTracker {

    private final MixpanelAPI mixpanel;

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    public MixpanelEventTracker(Context context) {
        mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
    }

    @Override
    public void identify(String userId) {
        // Both the event identity and the People profile identity are set, so events and profile
        // changes refer to the same user.
        mixpanel.identify(userId);
        mixpanel.getPeople().identify(userId);
    }

    @Override
    protected void track(String eventName, JSONObject jsonObject) {
        mixpanel.track(eventName, jsonObject);
    }

    @Override
    protected void increment(String property, double number) {
        mixpanel.getPeople().increment(property, number);
    }

    @Override
    protected void updateProfile(JSONObject properties) {
        mixpanel.getPeople().set(properties);
    }

    @Override
    public void initPushHandling(String googleProjectId) {
        mixpanel.getPeople().initPushHandling(googleProjectId);
    }
}
