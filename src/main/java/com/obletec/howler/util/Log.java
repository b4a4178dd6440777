package com.obletec.howler.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static wrapper around a java.util.logging Logger named LOGGER_NAME.
 */
public final class Log {

    public static final String LOGGER_NAME = "com.obletec.howler";

    private static final Logger logger = Logger.getLogger(LOGGER_NAME);

    static {
        // The logger passes every level, but its handlers can still filter the records.
        logger.setLevel(Level.ALL);
    }

    public static void finest(Object source, String message) {
        log(Level.FINEST, source, message, null);
    }

    public static void fine(Object source, String message) {
        log(Level.FINE, source, message, null);
    }

    public static void info(Object source, String message) {
        log(Level.INFO, source, message, null);
    }

    public static void warning(Object source, String message) {
        log(Level.WARNING, source, message, null);
    }

    public static void severe(Object source, String message) {
        log(Level.SEVERE, source, message, null);
    }

    public static void severe(Object source, String message, Throwable exception) {
        log(Level.SEVERE, source, message, exception);
    }

    /**
     * The message is prefixed with "source: ". A Class source is shortened to its simple name,
     * e.g. com.obletec.howler.util.FileUtils becomes "FileUtils". Any other source uses its
     * toString, and a null source adds no prefix.
     */
    static void log(Level level, Object source, Object message, Throwable exception) {
        // Skips building the string when the level is disabled.
        if (!logger.isLoggable(level)) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        if (source != null) {
            if (source instanceof Class<?>) {
                final String className = ((Class<?>) source).getName();
                // simple class name (instead of fully qualified class name)
                builder.append(className.substring(className.lastIndexOf('.') + 1));
            } else {
                builder.append(source);
            }
            builder.append(": ");
        }
        if (message != null) {
            builder.append(message);
        }

        logger.log(level, builder.toString(), exception);
    }

}
