package com.renvalor.util;

public class TextUtil {

    /**
     * Only double quotes are escaped. All other characters pass through unchanged.
     */
    public static String escapeJSON(String json) {

        json = json.replace("\"", "\\\"");
        return json;
    }

    /**
     * Counts equal characters at equal positions, up to the shorter length. "abcd" and "abxd" give
     * 3.
     */
    public static int findMatchingCharCount(String text1, String text2) {

        if ( text1 == null || text2 == null ) {
            return 0 ;
        }

        int text1Length = text1.length();
        int matchCount = 0 ;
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
