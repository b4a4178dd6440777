/*
 * Checks that ActivityCounter calls its listener on every start and stop with the new and the old
 * count, and that getRunningActivityCount already shows the new count inside the listener.
 */
package com.obletec.howler.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ActivityCounterTest {

    @Test
    public void everyStartAndStopReportsNewAndOldCount() {
        ActivityCounter counter = new ActivityCounter();
        List<String> changes = new ArrayList<>();
        // Each entry records old>new=count as read back during the callback.
        counter.setListener((count, oldCount) ->
                changes.add(oldCount + ">" + count + "=" + counter.getRunningActivityCount()));

        counter.onActivityStarted(null);
        counter.onActivityStarted(null);
        counter.onActivityStopped(null);
        counter.onActivityStopped(null);

        assertEquals(List.of("0>1=1", "1>2=2", "2>1=1", "1>0=0"), changes);
    }
}
