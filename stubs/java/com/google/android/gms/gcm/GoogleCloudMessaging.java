// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (push service, not served): a plain
// stand-in; the service is never reachable, so registering fails as it does offline.
package com.google.android.gms.gcm;

import java.io.IOException;

public class GoogleCloudMessaging {

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
