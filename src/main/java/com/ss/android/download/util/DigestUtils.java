/*
 * Hashes a string and returns the digest as lowercase hex. For example, SHA-256 always yields 64
 * characters.
 */
package com.ss.android.download.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    public static String sha256(String s) {
        return digest(s, "SHA-256");
    }

    public static String digest(String s, String digestName) {
        byte[] buffer = null, digest = null;
        // getBytes uses the platform default charset, so non-ASCII input is hashed in that
        // encoding. A null string throws here, before the try block.
        buffer = s.getBytes();
        String result = null;

        try {
            // A null or empty algorithm name falls back to SHA-256. An unknown name makes
            // getInstance throw, and the method returns null.
            if (StringUtils.isEmpty(digestName)) {
                digestName = "SHA-256";
            }
            MessageDigest sha = MessageDigest.getInstance(digestName);
            sha.update(buffer);
            digest = sha.digest();
            result = toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (byte b : buf) {
            // %02x keeps the leading zero, so the byte 0x0A becomes "0a", and a negative byte such
            // as -1 prints as "ff".
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

}
