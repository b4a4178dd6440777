package com.obletec.howler.util;

/**
 * Filled by CountryUtils. countryCode holds digits without "+", region the upper-case ISO code.
 */
public class Country {
    public String name;
    public String countryCode;
    public String region;
}
