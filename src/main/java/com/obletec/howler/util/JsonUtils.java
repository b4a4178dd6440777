package com.obletec.howler.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Unlike JSONObject.optString, an absent key or a JSON null gives null, not "" or "null".
     */
    public static String optString(JSONObject jsonObject, String key) throws JSONException {
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.getString(key);
    }
}
