/*
 * The error passed to WebSocketClientListener.onError. It carries only a code that tells unknown,
 * server-internal and network failures apart.
 */
package com.obletec.howler.service;

public class WebSocketError {
    public enum ErrorCode {
        UNKNOWN_ERROR_CODE, SERVER_INTERNAL_ERROR_CODE, NETWORK_ERROR_CODE
    }

    private final ErrorCode errorCode;

    public WebSocketError(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
