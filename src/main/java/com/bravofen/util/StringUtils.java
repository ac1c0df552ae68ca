package com.bravofen.util;

/**
 * String checks used by the forms and parsers.
 */
public class StringUtils {

    /** true for null, "" or only whitespace. */
    public static boolean isEmpty(String input) {
        return input == null || input.trim().length() == 0;
    }

    /** Length where a non-ASCII character counts 1 and an ASCII one half, rounded up. */
    public static int calculateLength(String str) {
        int halves = 0;
        for (int i = 0; i < str.length(); i++) {
            halves += str.charAt(i) < 128 ? 1 : 2;
        }
        return (halves + 1) / 2;
    }

    /** An optional sign followed by digits only. */
    public static boolean isInteger(String str) {
        return str != null && str.matches("[-+]?\\d+");
    }
}
