package com.obletec.howler.service;

/**
 * Process-wide sink for errors that are handled but should be reported. Until setInstance runs,
 * errors are dropped.
 */
public abstract class ExceptionLogger {
    private static ExceptionLogger instance = new ExceptionLogger() {
        @Override
        public void log(Throwable throwable) {
        }
    };

    public static void setInstance(ExceptionLogger instance) {
        ExceptionLogger.instance = instance;
    }

    public static ExceptionLogger getInstance() {
        return instance;
    }

    public abstract void log(Throwable throwable);
}
