/*
 * Stand-in for Sinch's verification library, which no registry serves: the phone number helpers
 * that Register calls, handing on to libphonenumber.
 */
package com.sinch.verification;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class PhoneNumberUtils {

    /** The country of the SIM, else of the device's locale, as an ISO 3166 code such as "SD". */
    public static String getDefaultCountryIso(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony == null ? "" : telephony.getSimCountryIso();
        return (iso == null || iso.isEmpty() ? Locale.getDefault().getCountry() : iso).toUpperCase(Locale.US);
    }

    /** The number in E.164 form, such as "+249912345678"; as given when it can't be read as a number. */
    public static String formatNumberToE164(String number, String defaultRegion) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, defaultRegion), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }
}
