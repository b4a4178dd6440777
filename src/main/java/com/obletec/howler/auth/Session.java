package com.obletec.howler.auth;

/**
 * Holds the access token. One instance is shared and updated in place; it is read from the web
 * socket, HTTP and UI threads.
 */
public class Session {
    private volatile String accessToken;

    public Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void reset() {
        accessToken = null;
    }
}
