/*
 * Checks mobile-number validation on numbers written with a country code and no plus sign, and
 * checks the hex form of EncryptUtils.md5.
 */
package com.obletec.howler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneUtilsTest {

    @Test
    public void onlyMobileNumbersInStoredFormAreValid() {
        assertTrue(PhoneUtils.isValidMobilePhoneNumber("886912345678"));
        // US numbers cannot be told apart, so they may be mobile.
        assertTrue(PhoneUtils.isValidMobilePhoneNumber("16502530000"));
        assertFalse(PhoneUtils.isValidMobilePhoneNumber("886223456789"));
        // This is the valid number's prefix cut short, eight digits instead of twelve.
        assertFalse(PhoneUtils.isValidMobilePhoneNumber("88691234"));
        assertFalse(PhoneUtils.isValidMobilePhoneNumber("not a phone"));
    }

    @Test
    public void md5IsLowerCaseHexWithLeadingZerosKept() {
        // The expected digest starts with two zeros, which a conversion that drops leading zeros
        // would lose; it is 32 lower-case hex characters.
        assertEquals("002a79e31951cdbf7d2f47e99caceed6", EncryptUtils.md5("886912345606"));
    }
}
