/*
 * Reads the device's line-1 phone number and checks it against a pattern for an optional +86
 * prefix followed by an 11-digit number that begins with 1. getPhoneNumber returns a SHA-256 of
 * the number when it matches, and getFormattedPhoneNumber returns the bare 11 digits.
 */
package com.ss.android.download.util;

import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberUtils {
    /**
     * Matches every character except '+' and digits, so matchPhoneNumber removes spaces, dashes
     * and brackets before it tests the patterns.
     */
    private static final Pattern nonPhoneChars = Pattern.compile("[^+0-9]");

    public static class PhoneEntry {
        public String number;
        public List<String> tags = new ArrayList<String>();
    }

    /**
     * A null entry sorts after any non-null entry; two non-null entries compare by their number
     * strings.
     */
    private static Comparator<PhoneEntry> entryComparator = new Comparator<PhoneEntry>() {
        @Override
        public int compare(PhoneEntry lhs, PhoneEntry rhs) {
            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            }
            return lhs.number.compareTo(rhs.number);
        }
    };

    /**
     * Tries each pattern in order against the stripped number, and the first one that matches the
     * whole string wins. For example, "+86 123-4567-8901" strips to "+8612345678901", which
     * matches with group 2 = "12345678901", and "$2" returns those digits. It returns null when
     * nothing matches or when the input is empty.
     */
    private static String matchPhoneNumber(String phoneNumber, List<Pair<Pattern, String>> matches) {
        if (matches == null || matches.size() == 0 || StringUtils.isEmpty(phoneNumber)) {
            return null;
        }
        String number = nonPhoneChars.matcher(phoneNumber).replaceAll("");

        for (Pair<Pattern, String> match : matches) {
            final Pattern p = match.first;
            Matcher m = p.matcher(number);
            if (m.matches()) {
                return m.replaceAll(match.second);
            }
        }

        return null;
    }

    public static String getPhoneNumber(TelephonyManager manager) {
        String phone = "";

        try {
            // getLine1Number can throw, for example when the app lacks the phone permission, and
            // it can return null; both cases end in the empty-string return.
            phone = manager.getLine1Number();
        } catch (Throwable e) {
            // ignored
        }

        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        List<Pair<Pattern, String>> matches = new ArrayList<Pair<Pattern, String>>();
        matches.add(Pair.create(Pattern.compile("^(\\+86)?(1\\d{10})$"), "$2"));

        if (TextUtils.isEmpty(matchPhoneNumber(phone, matches))) {
            return "";
        }

        // The hash is taken over the raw string returned by getLine1Number, not over the matched
        // digits, so formatting characters in it change the result.
        return DigestUtils.sha256(phone);
    }

    public static String getFormattedPhoneNumber(TelephonyManager manager) {
        String phone = "";

        try {
            phone = manager.getLine1Number();
        } catch (Throwable e) {
            // ignored
        }

        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        List<Pair<Pattern, String>> matches = new ArrayList<Pair<Pattern, String>>();
        matches.add(Pair.create(Pattern.compile("^(\\+86)?(1\\d{10})$"), "$2"));

        // This returns null when a non-empty number fails the pattern, but the empty string when
        // there is no number at all.
        return matchPhoneNumber(phone, matches);
    }

}
