/*
 * Checks that parse returns the country code followed by the national digits, with no "+" or
 * separators, and returns null for text that is not a number, for a national number with an empty
 * region, and for null.
 */
package com.obletec.howler.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PhoneNumberUtilsImplTest {

    @Test
    public void numbersComeOutAsCountryCodeAndNationalDigits() {
        PhoneNumberUtilsImpl utils = new PhoneNumberUtilsImpl();
        // The region applies only to numbers written without "+".
        assertEquals("886912345678", utils.parse("0912-345-678", "TW"));
        assertEquals("886912345678", utils.parse("+886 912 345 678", "GB"));
        assertEquals("447911123456", utils.parse("07911 123456", "GB"));
        // The US number has national digits but no leading zero; the region "US" still supplies
        // the country code 1.
        assertEquals("16502530000", utils.parse("(650) 253-0000", "US"));
    }

    @Test
    public void unparsableNumbersGiveNull() {
        PhoneNumberUtilsImpl utils = new PhoneNumberUtilsImpl();
        assertNull(utils.parse("not a phone", "TW"));
        // A national number needs a region.
        assertNull(utils.parse("0912345678", ""));
        assertNull(utils.parse(null, "TW"));
    }
}
