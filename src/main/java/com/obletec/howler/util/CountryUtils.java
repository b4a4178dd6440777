/*
 * Builds Country values, each holding an English country name, a dialing code as a string and a
 * region code, from libphonenumber's region metadata. It offers the sorted list of every supported
 * region and lookups by region, by dialing code and by the SIM's country, plus parsing a typed
 * number against a chosen country.
 */
package com.obletec.howler.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CountryUtils {

    /**
     * One shared PhoneNumberUtil instance serves every static method.
     */
    private static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static List<Country> getCountryList(){

        Set<String> regions = phoneNumberUtil.getSupportedRegions();
        List<Country> countries = new ArrayList<>(regions.size());

        for (String region : regions) {
            countries.add(getCountryByRegion(region));
        }

        // Sorted by English name with String.compareTo, which is case-sensitive and ordinal, not
        // locale-aware.
        Collections.sort(countries, (lhs, rhs) -> lhs.name.compareTo(rhs.name));

        return countries;
    }

    public static Country getCountryByRegion(String region){

        // A locale with an empty language is used only to get the display name for the region.
        Locale locale = new Locale("", region);

        Country country = new Country();
        country.name = locale.getDisplayCountry(Locale.ENGLISH);
        // For a region libphonenumber does not know, getCountryCodeForRegion returns 0, so
        // countryCode becomes "0".
        country.countryCode = Integer.toString(phoneNumberUtil.getCountryCodeForRegion(region));
        country.region = region;

        return country;
    }

    public static Country getCountryByCountryCode(int countryCode){

        // A code shared by several regions yields its main region, e.g. 1 gives "US"; an unknown
        // code gives "ZZ".
        String region = phoneNumberUtil.getRegionCodeForCountryCode(countryCode);

        Locale locale = new Locale("", region);

        Country country = new Country();
        country.name = locale.getDisplayCountry(Locale.ENGLISH);
        country.countryCode = String.valueOf(countryCode);
        country.region = region;

        return country;
    }

    public static Country getCurrentSIMCountry(Context context){

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's ISO code comes in lower case and is upper-cased to match libphonenumber region
        // codes; Locale.ROOT keeps the result the same whatever the device language.
        String region = telephonyManager.getSimCountryIso().toUpperCase(Locale.ROOT);

        return getCountryByRegion(region);
    }

    /**
     * Returns a parsed PhoneNumber, not a formatted string; the selected country's region is used
     * only when the input has no leading plus and country code, and unparseable input throws
     * NumberParseException.
     */
    public static Phonenumber.PhoneNumber getFormattedPhone(String phone, Country selectedCountry) throws NumberParseException {

        return phoneNumberUtil.parse(phone, selectedCountry.region);
    }
}
