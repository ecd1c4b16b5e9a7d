/*
 * Hash helpers that return MD5 digests of strings or byte arrays as lowercase hex, and raw
 * HMAC-SHA1 bytes. Failures are caught and turned into a null result instead of being thrown.
 */
package com.ss.android.download.util;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashUtils {
    final static char[] HEX_CHARS
        = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Writes two lowercase hex digits per byte, high nibble first. For example, byte 0xAB (-85 as
     * a Java byte) becomes 171, so 171 >> 4 = 10 gives 'a' and 171 & 0xF = 11 gives 'b', producing
     * "ab".
     */
    public static String toHexString(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        } else if (offset < 0 || offset + length > bytes.length) {
            throw new IndexOutOfBoundsException();
        }

        final char[] hexChars = new char[length * 2];
        int j = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255; without it, v >> 4 would be
            // negative and would index outside HEX_CHARS.
            final int v = bytes[i + offset] & 0xFF;
            hexChars[j++] = HEX_CHARS[v >> 4];
            hexChars[j++] = HEX_CHARS[v & 0xF];
        }
        return new String(hexChars, 0, hexChars.length);
    }

    /**
     * Returns null for null or empty input and on any error; otherwise it returns 32 hex
     * characters, because an MD5 digest is 16 bytes.
     */
    public static String md5(String str) {
        try {
            if (str == null || str.length() == 0) {
                return null;
            }
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            if (messageDigest != null) {
                // The string is encoded as UTF-8, so the same text always hashes the same whatever
                // the platform's default charset.
                messageDigest.update(str.getBytes("UTF-8"));

                byte[] arr = messageDigest.digest();
                if (arr != null && arr.length >= 1) {
                    return toHexString(arr, 0, arr.length);
                }
            }
        } catch (Exception e) {
            // ignored
        }

        return null;
    }

    public static String md5(byte[] bytes) {
        try {
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            if (messageDigest != null) {
                messageDigest.update(bytes);

                byte[] arr = messageDigest.digest();
                if (arr != null && arr.length >= 1) {
                    return toHexString(arr, 0, arr.length);
                }
            }
        } catch (Exception e) {
            // ignored
        }

        return null;
    }

    /**
     * Returns the raw MAC bytes, 20 for SHA-1, or null on failure; a null key or info throws
     * inside the try and also gives null.
     */
    public static byte[] hmacSha1(String info, String key) {
        byte[] res = null;
        try {
            final String algorithm = "HmacSHA1";
            // getBytes without a charset uses the platform default for both key and message,
            // unlike md5(String), which fixes UTF-8.
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, algorithm);
            Mac mac = Mac.getInstance(algorithm);
            if (mac == null) {
                return res;
            }

            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(info.getBytes());
            if (rawHmac == null || rawHmac.length < 1) {
                return res;
            }

            res = rawHmac;
            // When debug logging is enabled, the MAC is also written to the log as hex.
            if (Logger.isDebugEnabled()) {
                Logger.d("AdsSdk", toHexString(rawHmac, 0, rawHmac.length));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
}
