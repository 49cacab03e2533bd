/*
 * Null-safe emptiness test: true for null or a zero-length string; whitespace counts as content.
 */
package com.spring.eco.global.utils.object;

public class EcoStringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

}
