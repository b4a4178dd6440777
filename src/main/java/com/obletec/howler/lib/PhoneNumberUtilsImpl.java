/*
 * Normalises a phone number with libphonenumber into the country code followed by the national
 * number, digits only, and returns null when it cannot be parsed.
 */
package com.obletec.howler.lib;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obletec.howler.util.PhoneNumberUtils;

public class PhoneNumberUtilsImpl implements PhoneNumberUtils {
    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    @Override
    public String parse(String number, String regionCode) {
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, regionCode);
            // For example "(650) 253-0000" with region "US" gives "16502530000".
            return String.valueOf(phoneNumber.getCountryCode()) + phoneNumber.getNationalNumber();
        } catch (NumberParseException e) {
            return null;
        }
    }
}
