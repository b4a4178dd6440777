/*
 * Runs under Robolectric, so java.util.logging records sent through AndroidLoggingHandler land in
 * ShadowLog, where they can be read back by tag, priority and message.
 */
package com.obletec.howler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidLoggingHandlerTest {

    @Test
    public void recordsReachLogcatWithMappedPriorityAndShortTag() {
        AndroidLoggingHandler handler = new AndroidLoggingHandler();
        handler.setLevel(Level.FINE);
        // After reset, the root logger has this handler as its only handler, which the one-handler
        // assertion below checks.
        AndroidLoggingHandler.reset(handler);
        // The expected tag "Name" is the last dot-separated part of this long logger name.
        Logger logger = Logger.getLogger("com.obletec.howler.a.rather.long.logger.Name");
        logger.setLevel(Level.ALL);
        // Clearing ShadowLog drops earlier output, so the count covers only the three records
        // below.
        ShadowLog.clear();

        logger.log(Level.SEVERE, "broken", new IllegalStateException("cause"));
        logger.fine("detail");
        // FINEST is below the handler's FINE level, so two items remain: SEVERE maps to ERROR with
        // the throwable's text in the message, and FINE maps to DEBUG.
        logger.finest("dropped by the handler's level");

        assertEquals(1, Logger.getLogger("").getHandlers().length);
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Name");
        assertEquals(2, items.size());
        assertEquals(android.util.Log.ERROR, items.get(0).type);
        assertTrue(items.get(0).msg.contains("IllegalStateException: cause"));
        assertEquals(android.util.Log.DEBUG, items.get(1).type);
    }
}
