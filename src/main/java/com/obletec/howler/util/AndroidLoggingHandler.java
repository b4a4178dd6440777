/*
 * Bridges java.util.logging to logcat. reset replaces the root logger's handlers. publish then
 * turns each loggable record into one android.util.Log.println call, with a priority mapped from
 * the record's level and a tag built from the logger name. The message is the formatted text
 * followed by the stack trace of any thrown exception. flush and close do nothing, because each
 * record is written at once.
 */
package com.obletec.howler.util;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Hands java.util.logging records to android.util.Log. The tag is the logger name, cut to the 23
 * characters logcat allows.
 */
public class AndroidLoggingHandler extends java.util.logging.Handler {

    private static final int MAX_TAG_LENGTH = 23;
    private static final Formatter formatter = new SimpleFormatter();

    /**
     * Removes every handler of the root logger and installs the given one in their place.
     */
    public static void reset(java.util.logging.Handler rootHandler) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        // getHandlers returns an array, so removing handlers inside the loop does not disturb the
        // iteration.
        for (java.util.logging.Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(rootHandler);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // A null logger name gives an empty tag.
        String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
        if (tag.length() > MAX_TAG_LENGTH) {
            // Long names keep only the part after the last dot, then are cut to 23 characters. For
            // example, com.obletec.howler.service.http.HttpClient becomes HttpClient. With no dot,
            // lastIndexOf gives −1, so the whole name is kept and then cut.
            tag = tag.substring(tag.lastIndexOf('.') + 1);
            tag = tag.substring(0, Math.min(tag.length(), MAX_TAG_LENGTH));
        }
        // formatMessage fills in the record's parameters and localized text but adds no time or
        // level prefix.
        String message = formatter.formatMessage(record);
        if (record.getThrown() != null) {
            message += '\n' + android.util.Log.getStackTraceString(record.getThrown());
        }
        android.util.Log.println(priority(record.getLevel()), tag, message);
    }

    /**
     * The thresholds are checked from highest to lowest. SEVERE maps to ERROR, WARNING to WARN and
     * INFO to INFO. CONFIG and FINE map to DEBUG, and FINER and FINEST map to VERBOSE.
     */
    private static int priority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return android.util.Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return android.util.Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return android.util.Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return android.util.Log.DEBUG;
        }
        return android.util.Log.VERBOSE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
