package com.obletec.howler.service;

/**
 * One web socket connection at a time. Callbacks arrive on the connection's own thread.
 */
public interface WebSocketClient {
    interface WebSocketClientListener {
        void onOpen();

        void onMessage(String message);

        void onClose(int code, String reason, boolean remote);

        void onError(WebSocketError error);
    }

    void setListener(WebSocketClientListener listener);

    void connectWithURL(String url);

    void send(String text);

    void close();
}
