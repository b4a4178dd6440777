/*
 * Checks that JsonUtils.optString gives the string for a present key and null both for a JSON null
 * and for a missing key.
 */
package com.obletec.howler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilsTest {

    @Test
    public void absentOrNullKeysGiveNull() throws Exception {
        JSONObject json = new JSONObject("{\"name\":\"Room\",\"avatar_url\":null}");

        assertEquals("Room", JsonUtils.optString(json, "name"));
        // Android's JSONObject.optString would give the text "null" here and "" for the missing
        // key, so the null results come from JsonUtils.
        assertNull(JsonUtils.optString(json, "avatar_url"));
        assertNull(JsonUtils.optString(json, "type"));
    }
}
