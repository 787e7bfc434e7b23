/*
 * Blank test: trim strips only characters up to U+0020, so non-breaking spaces count as text.
 */
package app.consent.core.util;

/**
 * Small helpers for the consent data.
 */
public class OtUtils {
    /**
     * True for null and for text with nothing but white space.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
