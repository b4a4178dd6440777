package com.obletec.howler.service;

import com.obletec.howler.event.EventReceiver;

/**
 * Tells one listener when the connection type changes.
 */
public interface NetworkReachability {
    interface NetworkReachabilityListener {
        void onNetworkStatusChanged(EventReceiver.NetStatus status);
    }

    void setListener(NetworkReachabilityListener listener);
}
