package com.obletec.howler.gcm;

public interface NotificationService {

    /**
     * Registers this device for push notifications of the given user, unless that is already done.
     */
    void registerNotificationIfNeeded(String userId);
}
