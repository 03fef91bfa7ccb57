/*
 * Stand-in for the maker's utility package t3.utils, which is not available: the string helpers
 * the schema analysis calls.
 */
package t3.utils;

public final class StringHelpers {

    private StringHelpers() {
    }

    /** @return the string, or "" for null. */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** @return the string cut to at most maxLength characters. */
    public static String cutOff(String s, int maxLength) {
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }
}
