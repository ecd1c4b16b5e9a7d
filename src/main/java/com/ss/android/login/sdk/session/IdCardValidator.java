package com.ss.android.login.sdk.session;

/**
 * Checks a mainland resident ID number: 17 digits and a check character (ISO 7064 MOD 11-2).
 */
public class IdCardValidator {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    public static boolean isValid(String id) {
        // A lowercase x passes here and is uppercased in the comparison below.
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Weight i is 2^(17-i) mod 11: for i = 0 that is 131072 mod 11 = 7, for i = 16 it is
            // 2.
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // The remainder picks the check character: remainder 2 gives 'X'.
        return CHECK_CHARS.charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }
}
