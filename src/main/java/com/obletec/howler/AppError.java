package com.obletec.howler;

/**
 * An error the app reports to the user. It carries either an AppErrorCode, a ready user message,
 * or a cause whose message is shown.
 */
public class AppError extends Exception {
    private AppErrorCode errorCode;
    private String localizedUserMessage;

    public AppError(Throwable cause) {
        super(cause);
    }

    public AppError(AppErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public AppError(String message, Throwable cause, String localizedUserMessage) {
        super(message, cause);
        this.localizedUserMessage = localizedUserMessage;
    }

    /**
     * The code of this error, or of the AppError it wraps; null for errors without one.
     */
    public AppErrorCode getErrorCode() {
        if (errorCode == null && getCause() instanceof AppError) {
            return ((AppError) getCause()).getErrorCode();
        }
        return errorCode;
    }

    /**
     * The text given for the user; failing that, that of a wrapped AppError, and then the cause's
     * own localized message.
     */
    public String getLocalizedUserMessage() {
        if (localizedUserMessage != null) {
            return localizedUserMessage;
        }
        Throwable cause = getCause();
        if (cause instanceof AppError) {
            return ((AppError) cause).getLocalizedUserMessage();
        }
        return cause != null ? cause.getLocalizedMessage() : getLocalizedMessage();
    }
}
