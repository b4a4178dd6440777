package com.obletec.howler.util;

public interface PhoneNumberUtils {

    /**
     * Returns the number as digits, country code then national number with no "+", e.g.
     * "886912345678"; null when it cannot be parsed. regionCode applies only to numbers written
     * without a leading "+".
     */
    String parse(String number, String regionCode);
}
