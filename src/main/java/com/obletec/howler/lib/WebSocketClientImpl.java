package com.obletec.howler.lib;

import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.WebSocketError;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Wraps the java_websocket client and forwards its callbacks to one listener, which may be null.
 */
public class WebSocketClientImpl implements WebSocketClient {

    public static final String TAG = "WebSocket";

    org.java_websocket.client.WebSocketClient webSocketClient;

    WebSocketClientListener listener;

    private final String userAgent;

    public static final String USER_AGENT = "user_agent";

    @Inject
    public WebSocketClientImpl(@Named(USER_AGENT) String userAgent) {
        this.userAgent = userAgent;
    }

    public WebSocketClientListener getListener() {
        return listener;
    }

    @Override
    public void setListener(WebSocketClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void connectWithURL(String urlString) {
        // Any existing client is closed before it is replaced, so only the newest one can fire
        // callbacks.
        if (webSocketClient != null) {
            org.java_websocket.client.WebSocketClient replaced = webSocketClient;
            webSocketClient = null;
            replaced.close();
        }

        Log.d(TAG, "Connect to " + urlString);

        // Send the user agent with the handshake request
        Map<String,String> headers = new HashMap<>();
        // This is the User-Agent value injected under the name USER_AGENT.
        headers.put("User-Agent", userAgent);

        webSocketClient = new org.java_websocket.client.WebSocketClient(
                URI.create(urlString), new Draft_17(), headers, 0) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // The listener is checked on every callback because it can be changed or cleared
                // at any time, and a replaced client's late callbacks are dropped. The callbacks
                // run on the library's thread.
                if (listener != null && webSocketClient == this) {
                    listener.onOpen();
                }
            }

            @Override
            public void onMessage(String message) {
                if (listener != null && webSocketClient == this) {
                    listener.onMessage(message);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (listener != null && webSocketClient == this) {
                    listener.onClose(code, reason, remote);
                }
            }

            @Override
            public void onError(Exception e) {
                // Every error is reported as UNKNOWN_ERROR_CODE, and the exception itself is not
                // passed on.
                if (listener != null && webSocketClient == this) {
                    // TODO: support more error code
                    listener.onError(
                            new WebSocketError(WebSocketError.ErrorCode.UNKNOWN_ERROR_CODE));
                }
            }
        };

        // Only wss URLs get a TLS socket, set up with the default key and trust managers and
        // checking that the certificate names the URL's host (Android 7 and later, where the socket
        // can check it). If this setup fails, it is logged and connect() runs anyway.
        if (urlString.startsWith("wss")) {
            try {
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, null, null);
                SSLSocket socket = (SSLSocket) sslcontext.getSocketFactory().createSocket();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SSLParameters sslParameters = socket.getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(sslParameters);
                }
                webSocketClient.setSocket(socket);
            } catch (Exception e) {
                Log.e(TAG, "Web socket SSL preparing failed: " + e.getMessage());
            }
        }

        webSocketClient.connect();
    }

    @Override
    public void send(String string) {
        // connectWithURL must have been called first; until then the field is null.
        webSocketClient.send(string);
    }

    @Override
    public void close() {
        if (webSocketClient != null) {
            // The client object stays set after closing; the next connectWithURL builds a fresh
            // one.
            webSocketClient.close();
        }
    }
}
