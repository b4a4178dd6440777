/*
 * Guice module for the app's injector. It binds service interfaces to their implementations or to
 * provider classes, and publishes two named constants, one of which is the user agent passed in by
 * the caller. Most bindings are singletons, so one instance is shared by every injection point of
 * the injector. Bindings without a scope give a fresh instance each time they are injected.
 * Provider-bound types are built by their provider class, which under singleton scope is asked
 * only once per injector.
 */
package com.obletec.howler;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.auth.Session;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.lib.AudioPlayerImpl;
import com.obletec.howler.lib.CallHistoryProviderImpl;
import com.obletec.howler.lib.DeviceIdProviderImpl;
import com.obletec.howler.lib.KeychainImpl;
import com.obletec.howler.lib.NetworkReachabilityImpl;
import com.obletec.howler.lib.PhoneNumberUtilsImpl;
import com.obletec.howler.lib.SharedPreferencesImpl;
import com.obletec.howler.lib.SystemServiceProviderImpl;
import com.obletec.howler.lib.WebSocketClientImpl;
import com.obletec.howler.lib.http.HttpClientImpl;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.provider.AuthenticatorProvider;
import com.obletec.howler.provider.EventBusProvider;
import com.obletec.howler.provider.EventReceiverProvider;
import com.obletec.howler.provider.HowlerServiceProvider;
import com.obletec.howler.provider.LocalUserManagerProvider;
import com.obletec.howler.provider.MeProvider;
import com.obletec.howler.provider.MessageManagerProvider;
import com.obletec.howler.provider.RemoteAudioPlayerItemFactoryProvider;
import com.obletec.howler.provider.RemoteAudioPlayerProvider;
import com.obletec.howler.provider.RoomManagerProvider;
import com.obletec.howler.provider.SessionProvider;
import com.obletec.howler.provider.StickerManagerProvider;
import com.obletec.howler.provider.UserManagerProvider;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.service.ContactLoader;
import com.obletec.howler.service.DeviceInfoProvider;
import com.obletec.howler.service.Keychain;
import com.obletec.howler.service.NetworkReachability;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.sound.SoundMedia;
import com.obletec.howler.sound.SoundMediaImpl;
import com.obletec.howler.sticker.StickerManager;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.LocalUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.ContactLoaderImpl;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.PhoneNumberUtils;

public class HowlerModule extends AbstractModule {

    /**
     * Captured at construction because configure() runs later, when the injector is built. It may
     * be an empty string.
     */
    private final String userAgent;

    public HowlerModule(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    protected void configure() {
        // 300 * 1000 = 300000 ms, five minutes. Injected wherever
        // @Named("MAX_RECORDING_DURATION_MS") is requested.
        bindConstant().annotatedWith(Names.named("MAX_RECORDING_DURATION_MS")).to(300 * 1000);
        // Injected wherever @Named("user_agent") is requested. It is bound even when empty.
        bindConstant().annotatedWith(Names.named("user_agent")).to(userAgent);
        bind(HowlerService.class).toProvider(HowlerServiceProvider.class).in(Singleton.class);
        bind(HttpClient.class).to(HttpClientImpl.class).in(Singleton.class);
        bind(Keychain.class).to(KeychainImpl.class).in(Singleton.class);
        bind(SharedPreferences.class).to(SharedPreferencesImpl.class).in(Singleton.class);
        // No scope, so each injection gets its own WebSocketClientImpl. SystemServiceProvider,
        // RemoteAudioPlayer and ContactLoader below behave the same way.
        bind(WebSocketClient.class).to(WebSocketClientImpl.class);
        bind(SystemServiceProvider.class).to(SystemServiceProviderImpl.class);
        bind(EventBus.class).toProvider(EventBusProvider.class).in(Singleton.class);
        bind(AudioPlayer.class).to(AudioPlayerImpl.class).in(Singleton.class);
        bind(Session.class).toProvider(SessionProvider.class).in(Singleton.class);
        bind(Me.class).toProvider(MeProvider.class).in(Singleton.class);
        bind(RemoteAudioPlayer.class).toProvider(RemoteAudioPlayerProvider.class);
        bind(RemoteAudioPlayerItemFactory.class).toProvider(RemoteAudioPlayerItemFactoryProvider.class).in(Singleton.class);
        bind(SoundMedia.class).to(SoundMediaImpl.class).in(Singleton.class);
        // Untargeted binding: FileUtils is its own implementation and is kept as a singleton.
        bind(FileUtils.class).in(Singleton.class);
        bind(NetworkReachability.class).to(NetworkReachabilityImpl.class).in(Singleton.class);
        bind(DeviceInfoProvider.class).to(DeviceIdProviderImpl.class).in(Singleton.class);
        bind(CallHistoryProvider.class).to(CallHistoryProviderImpl.class).in(Singleton.class);
        bind(ContactLoader.class).to(ContactLoaderImpl.class);
        bind(PhoneNumberUtils.class).to(PhoneNumberUtilsImpl.class).in(Singleton.class);
        // Each provider from here on constructs its type, and singleton scope means its get() runs
        // at most once per injector.
        bind(Authenticator.class).toProvider(AuthenticatorProvider.class).in(Singleton.class);
        bind(ObletecUserManager.class).toProvider(UserManagerProvider.class).in(Singleton.class);
        bind(MessageManager.class).toProvider(MessageManagerProvider.class).in(Singleton.class);
        bind(RoomManager.class).toProvider(RoomManagerProvider.class).in(Singleton.class);
        bind(LocalUserManager.class).toProvider(LocalUserManagerProvider.class).in(Singleton.class);
        bind(StickerManager.class).toProvider(StickerManagerProvider.class).in(Singleton.class);
        bind(EventReceiver.class).toProvider(EventReceiverProvider.class).in(Singleton.class);
    }
}
