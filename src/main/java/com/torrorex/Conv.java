/*
 * Converts loosely typed values to int, boolean or String and returns a default instead of
 * throwing. Any input that is not already a Number or Boolean is read through NS, so null becomes
 * empty text and falls through to the default.
 */
package com.torrorex;

/**
 * 类型转换，转换不了时返回默认值
 */
public class Conv {

    public static int asInteger(Object value) {
        return asInteger(value, 0);
    }

    public static int asInteger(Object value, int defaultValue) {
        if (value instanceof Number) {
            // Numbers are truncated, not parsed, so 3.9 gives 3.
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(NS(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean asBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = NS(value);
        // Case is ignored, so "TRUE" and "False" both match.
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * 空安全的字符串，null 返回 ""
     */
    public static String NS(Object value) {
        return value == null ? "" : value.toString();
    }
}
