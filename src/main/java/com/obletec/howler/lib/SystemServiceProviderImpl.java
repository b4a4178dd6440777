/*
 * Supplies platform services to the shared code behind the SystemServiceProvider interface. Most
 * getters return fields filled by Guice field injection, so they are null until the injector has
 * populated this object. The path getters build strings under the app's private files directory.
 * getMainHandler, getExceptionLogger and getBundleLoader each create a new object on every call
 * instead of caching one.
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.service.ContactLoader;
import com.obletec.howler.service.DeviceInfoProvider;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.Keychain;
import com.obletec.howler.service.NetworkReachability;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.util.PhoneNumberUtils;

public class SystemServiceProviderImpl implements SystemServiceProvider {

    @Inject
    Context context;

    @Inject
    SharedPreferences sharedPreferences;

    @Inject
    HttpClient httpClient;

    @Inject
    Keychain keychain;

    @Inject
    PhoneNumberUtils phoneNumberUtils;

    @Inject
    AudioPlayer audioPlayer;

    @Inject
    ContactLoader contactLoader;

    @Inject
    WebSocketClient webSocketClient;

    @Inject
    NetworkReachability networkReachability;

    @Inject
    DeviceInfoProvider deviceInfoProvider;

    @Inject
    CallHistoryProvider callHistoryProvider;

    @Override
    public HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public Keychain getKeyChain() {
        return keychain;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    @Override
    public PhoneNumberUtils getPhoneNumberUtils() {
        return phoneNumberUtils;
    }

    @Override
    public String getDbPath() {
        // Resolved on each call from the context's files directory, giving that directory's
        // absolute path followed by /howler.db.
        return context.getFilesDir().getAbsolutePath() + "/howler.db";
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    @Override
    public Handler getMainHandler() {
        // A new handler on the main looper on each call, so work posted through it runs on the UI
        // thread; callers do not share one instance.
        return new HandlerImpl(new android.os.Handler(Looper.getMainLooper()));
    }

    @Override
    public ContactLoader getContactLoader() {
        return contactLoader;
    }

    @Override
    public ExceptionLogger getExceptionLogger() {
        return new ExceptionLogger() {
            @Override
            public void log(Throwable throwable) {
                // Exceptions passed here are reported to Crashlytics as non-fatal events rather
                // than rethrown.
                Crashlytics.logException(throwable);
            }
        };
    }

    @Override
    public String getAudioFilePath() {
        // Directory paths end in a slash so callers can append a file name directly, and the same
        // holds for the sticker path.
        return context.getFilesDir().getAbsolutePath() + "/audios/";
    }

    @Override
    public String getStickerFilePath() {
        return context.getFilesDir().getAbsolutePath() + "/stickers/";
    }

    @Override
    public WebSocketClient getWebSocketClient() {
        return webSocketClient;
    }

    @Override
    public BundleLoader getBundleLoader() {
        // Built from the injected context on each call, so the context must already be injected.
        return new BundleLoaderImpl(context);
    }

    @Override
    public NetworkReachability getNetworkReachability() {
        return networkReachability;
    }

    @Override
    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    @Override
    public CallHistoryProvider getCallHistoryProvider() {
        return callHistoryProvider;
    }
}
