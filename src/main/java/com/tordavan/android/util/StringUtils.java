package com.tordavan.android.util;

public class StringUtils {

    /**
     * True for null or "". A string of spaces is not empty; see isBlank.
     */
    public static boolean isEmpty(String value) {
        return (value == null) || (value.length() == 0);
    }

    /**
     * True for null, "" or a string of whitespace only.
     */
    public static boolean isBlank(String value) {
        return (value == null) || (value.trim().length() == 0);
    }

    /**
     * Joins the parts with glue between them, so {"1", "2", "3"} with "," gives "1,2,3". An empty
     * array gives "".
     */
    public static String implode(String glue, String[] parts) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append(glue);
            }
            result.append(parts[i]);
        }

        return result.toString();
    }
}
