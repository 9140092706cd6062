package com.pridario.CallLog.indexablelistview.util;

/**
 * Matching used by the A-Z index of the contact list.
 */
public class StringMatcher {

    /**
     * True when value starts with keyword, ignoring case. For example "anna" matches "A".
     */
    public static boolean match(String value, String keyword) {
        return value.regionMatches(true, 0, keyword, 0, keyword.length());
    }
}
