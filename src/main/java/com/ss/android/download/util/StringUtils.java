/*
 * String helpers for emptiness and equality checks, for detecting CJK and related characters, for
 * turning a string map into a JSON object string, and for a byte-wise XOR hex encoding.
 */
package com.ss.android.download.util;

import android.text.TextUtils;

import java.lang.Character.UnicodeBlock;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通用的字符串处理类
 */
public class StringUtils {

    /**
     * 字符串是否为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 两个字符串是否相等
     */
    public static boolean isEqual(String str1, String str2) {
        // Null and the empty string compare equal to each other, so isEqual(null, "") is true.
        return (isEmpty(str1) && isEmpty(str2)) || (str1 != null && str1.equals(str2));
    }

    /**
     * Decides by the char's Unicode block. Besides ideographs it also matches general punctuation
     * such as dashes and curly quotes, CJK punctuation and full-width forms. Characters outside
     * the BMP arrive as surrogate chars and are never matched.
     */
    private static boolean isChineseChar(char c) {
        final UnicodeBlock ub = UnicodeBlock.of(c);
        return ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                ub == UnicodeBlock.GENERAL_PUNCTUATION ||
                ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /**
     * 是否包含中文字符
     */
    public static boolean containsChinese(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); ++i) {
            if (isChineseChar(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将map转化为json格式
     */
    public static String mapToJson(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            for (String key : map.keySet()) {
                String value = map.get(key);
                // Entries with an empty key or an empty value are dropped, so a map holding only
                // ("a", "") yields "{}". Any error while building the JSON returns null.
                if (!isEmpty(key) && !isEmpty(value)) {
                    json.put(key, value);
                }
            }
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * XORs each UTF-8 byte with 0x5 and hex-encodes the result through HashUtils. For example, "a"
     * (byte 0x61) becomes byte 0x64. Empty or null input returns null.
     */
    public static String xorEncode(String appSecret) {
        try {
            if (TextUtils.isEmpty(appSecret)) {
                return null;
            }

            byte[] bytes = appSecret.getBytes("UTF-8");

            int key = 0x5;
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= key;
            }

            return HashUtils.toHexString(bytes, 0, bytes.length);
        } catch (Exception e) {
            return appSecret;
        }
    }
}
