package com.obletec.howler.service.http;

import org.json.JSONObject;

/**
 * A failed request. Status 0 means it failed on the device, before or without a response. A JSON
 * error body from the server reads {"code": <int>, "message": "<text>"}.
 */
public class HttpException extends Exception {
    private final int statusCode;
    private final JSONObject errorResponse;

    public HttpException(int statusCode, Throwable cause) {
        this(statusCode, cause, null);
    }

    public HttpException(int statusCode, Throwable cause, JSONObject errorResponse) {
        super(messageOf(statusCode, cause, errorResponse), cause);
        this.statusCode = statusCode;
        this.errorResponse = errorResponse;
    }

    /**
     * The server's message if it sent one, else the cause's, else the status.
     */
    private static String messageOf(int statusCode, Throwable cause, JSONObject errorResponse) {
        String message = errorResponse == null ? "" : errorResponse.optString("message");
        if (message.isEmpty() && cause != null) {
            message = cause.getLocalizedMessage();
        }
        return message == null || message.isEmpty() ? "HTTP status " + statusCode : message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The server's error code, or 0 when the response carried none.
     */
    public int getErrorCode() {
        return errorResponse == null ? 0 : errorResponse.optInt("code", 0);
    }
}
