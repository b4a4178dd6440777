/*
 * Tracks whether the device is offline, on Wi-Fi or on another network, and pushes changes to one
 * listener. The constructor reads the current status first and then registers a receiver for
 * connectivity broadcasts. Each later broadcast recomputes the status with currentStatus and
 * compares it with the stored one.
 */
package com.obletec.howler.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.obletec.howler.event.EventReceiver.NetStatus;
import com.obletec.howler.service.NetworkReachability;

/**
 * Watches connectivity broadcasts on the main thread and tells the listener when the status
 * changes. The sticky broadcast delivered on registering only gives the starting status.
 */
public class NetworkReachabilityImpl implements NetworkReachability {
    private final ConnectivityManager connectivityManager;
    private NetStatus status;
    private NetworkReachabilityListener listener;

    @Inject
    public NetworkReachabilityImpl(Context context) {
        Context appContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before registering, so status holds a value even though the receiver skips the
        // sticky broadcast.
        status = currentStatus();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                NetStatus newStatus = currentStatus();
                // Repeated broadcasts with an unchanged status are dropped; a change made while no
                // listener is set is still stored, so a listener set later hears only the next
                // change.
                if (newStatus != status) {
                    status = newStatus;
                    if (listener != null) {
                        listener.onNetworkStatusChanged(newStatus);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private NetStatus currentStatus() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetStatus.DISCONNECT;
        }
        // Any connected type other than Wi-Fi, such as mobile data, maps to WANN.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetStatus.WIFI : NetStatus.WANN;
    }

    @Override
    public void setListener(NetworkReachabilityListener listener) {
        this.listener = listener;
    }
}
