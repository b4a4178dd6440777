/*
 * Checks minute:second formatting, with seconds always padded to two digits; 300999 ms gives 5:00,
 * so leftover milliseconds are dropped rather than rounded.
 */
package com.obletec.howler.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void durationsShowMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeUtils.secondsToDurationTimeFormat(0));
        assertEquals("1:05", TimeUtils.secondsToDurationTimeFormat(65));
        assertEquals("5:00", TimeUtils.milliSecondsToDurationTimeFormat(300999));
    }
}
