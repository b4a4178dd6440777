package com.obletec.howler.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneUtils {

    private static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    /**
     * Takes a number in the stored form, country code then national number without "+". True only
     * for a valid number that can be a mobile one; false for anything that does not parse.
     */
    public static boolean isValidMobilePhoneNumber(String phone) {
        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse("+" + phone, null);
            if (!phoneNumberUtil.isValidNumber(number)) {
                return false;
            }
            PhoneNumberUtil.PhoneNumberType type = phoneNumberUtil.getNumberType(number);
            return type == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
        } catch (NumberParseException e) {
            return false;
        }
    }
}
