/*
 * Single access point through which shared code obtains platform services: HTTP and web socket
 * clients, the main handler, keychain, audio player, reachability, contact and call-history
 * access, preferences and device info, plus string paths for audio, sticker and database files.
 * The implementing class chooses each concrete object.
 */
package com.obletec.howler.service;

import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.util.PhoneNumberUtils;

public interface SystemServiceProvider {
    public HttpClient getHttpClient();
    public WebSocketClient getWebSocketClient();
    public Handler getMainHandler();
    public Keychain getKeyChain();
    public ExceptionLogger getExceptionLogger();
    public PhoneNumberUtils getPhoneNumberUtils();
    public AudioPlayer getAudioPlayer();
    public NetworkReachability getNetworkReachability();
    public BundleLoader getBundleLoader();
    public String getAudioFilePath();
    public ContactLoader getContactLoader();
    public SharedPreferences getSharedPreferences();
    public String getStickerFilePath();
    public CallHistoryProvider getCallHistoryProvider();
    public String getDbPath();
    public DeviceInfoProvider getDeviceInfoProvider();
}
