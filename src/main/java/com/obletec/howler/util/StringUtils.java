package com.obletec.howler.util;

public class StringUtils {

    /**
     * True for null and for "". A string of spaces is not empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
