/*
 * Fetches a GCM registration id off the main thread by calling gcm.register with the sender id.
 * RoboAsyncTask then calls onSuccess or onException, which pass the result or the exception to the
 * optional handler. Set the handler before the task runs, because results that arrive with no
 * handler are only handled by the superclass.
 */
package com.obletec.howler.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import roboguice.util.RoboAsyncTask;

public class RegisterGCMTokenTask extends RoboAsyncTask<String> {

    private String senderId;
    private GoogleCloudMessaging gcm;
    private RequestGCMTokenHandler handler;

    public void setHandler(RequestGCMTokenHandler handler) {
        this.handler = handler;
    }

    @Override
    public String call() throws Exception {
        return gcm.register(senderId);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        super.onException(e);
        if (handler != null) {
            handler.onFailure(e);
        }
    }

    @Override
    protected void onSuccess(String registrationId) throws Exception {
        super.onSuccess(registrationId);
        if (handler != null) {
            handler.onSuccess(registrationId);
        }
    }

    /**
     * Protected, so instances are created from this package or from a subclass.
     */
    protected RegisterGCMTokenTask(Context context, GoogleCloudMessaging gcm, String senderId) {
        super(context);
        this.gcm = gcm;
        this.senderId = senderId;
    }


    /**
     * Receives the registration id on success, or the exception on failure.
     */
    public interface RequestGCMTokenHandler {
        void onSuccess(String registrationId);

        void onFailure(Exception e);
    }
}
