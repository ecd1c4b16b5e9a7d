package com.ss.android.download.util;

import java.math.BigDecimal;

public class NumberUtils {
    /**
     * The number in text with exactly the given count of decimals, rounded half up: ("12.5", 2)
     * gives "12.50". Text that is not a number is returned as it is.
     */
    public static String formatDecimal(String number, int decimals) {
        try {
            // ("2.345", 2) gives "2.35". toPlainString never uses an exponent: ("1234", -2) gives
            // "1200".
            return new BigDecimal(number.trim()).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (Exception e) {
            // null text fails in trim and is returned as null.
            return number;
        }
    }
}
