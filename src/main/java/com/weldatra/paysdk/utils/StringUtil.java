/*
 * Null and zero-length strings are empty; whitespace counts as text.
 */
package com.weldatra.paysdk.utils;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
