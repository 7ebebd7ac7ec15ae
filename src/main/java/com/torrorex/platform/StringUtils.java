/*
 * Null-safe string tests: whitespace-only text is blank for isNotBlank but is not empty for
 * isNullOrEmpty.
 */
package com.torrorex.platform;

public class StringUtils {

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
