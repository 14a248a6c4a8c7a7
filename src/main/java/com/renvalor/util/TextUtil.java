/*
 * Small text helpers for web pages: building URLs under the request's context path, masking part
 * of a value, and simple checks and clean-ups done with regular expressions or
 * character-by-character comparison.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

public class TextUtil {

    /**
     * The context path followed by "/", or "" for the root context; page names are appended to it.
     */
    public static String getUrlPrefix(HttpServletRequest request) {

        String contextPath = request.getContextPath();
        // E.g. context path "/app" gives "/app/", so getURLWithPrefix(request, "home") yields
        // "/app/home".
        return StringUtil.isValid(contextPath) ? contextPath + "/" : "";
    }

    public static String getURLWithPrefix(HttpServletRequest request, String url) {

        return getUrlPrefix(request) + url;
    }

    /**
     * The first maskPercentage percent of the characters of data become '*', after the prefix.
     * Without a percentage nothing is masked.
     */
    public static String getMaskData(String prefix, String data, HttpServletRequest request, Double maskPercentage) {

        if ( data == null ) {
            return null;
        }
        // Worked case: data "123456789" with 50 gives round(4.5) = 5, so the result is prefix +
        // "*****6789"; the min caps the count at the length when the percentage exceeds 100.
        int maskLength = maskPercentage == null ? 0 : (int) Math.min(data.length(), Math.round(data.length() * maskPercentage / 100));
        StringBuilder masked = new StringBuilder(prefix != null ? prefix : "");
        for( int i=0; i<maskLength; i++ ) {
            masked.append('*');
        }
        return masked.append(data.substring(maskLength)).toString();
    }

    /**
     * Digits, optionally with a decimal part: "50" and "12.5" are numeric.
     */
    public static boolean isNumeric(String text) {

        // No sign and no leading or trailing point are accepted, so "-5", ".5" and "5." are not
        // numeric.
        return text != null && text.matches("\\d+(\\.\\d+)?");
    }

    public static String removeHTML(String text) {

        // Removes anything from a '<' to the next '>', whether or not it forms a real tag.
        return text == null ? null : text.replaceAll("<[^>]*>", "");
    }

    public static String removeNonAlphanumeric(String text) {

        return text == null ? null : text.replaceAll("[^A-Za-z0-9]", "");
    }

    public static String escapeJSON(String json) {

        // Only double quotes get a backslash; the argument must not be null.
        json = json.replace("\"", "\\\"");
        return json;
    }

    public static int findMatchingCharCount(String text1, String text2) {

        if ( text1 == null || text2 == null ) {
            return 0 ;
        }

        int text1Length = text1.length();
        int matchCount = 0 ;
        // Compares position by position only, stopping at the end of the shorter text: "abcd" and
        // "abxdz" give 3.
        for( int i=0; i<text1Length; i++ ) {
            Character text1Character = text1.charAt(i);
            if( i >= text2.length() ) {
                return matchCount;
            }
            if ( text1Character.equals(text2.charAt(i)) ) {
                matchCount++;
            }
        }

        return matchCount ;
    }
}
