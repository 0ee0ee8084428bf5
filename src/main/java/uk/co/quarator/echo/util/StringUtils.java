/*
 * Null-tolerant string helpers plus a numeric comparison of dotted version strings.
 */
package uk.co.quarator.echo.util;

public final class StringUtils {

    private StringUtils() {}

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String nullIfEmpty(String value) {
        // Only a zero-length string becomes null; " " is returned as it is.
        return isNullOrEmpty(value) ? null : value;
    }

    public static boolean areStringsEqual(String a, String b) {
        // Two nulls count as equal; null against any string, even "", does not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0: negative if a
     * is older than b, 0 if equal, positive if newer. "20.3" vs "20.3.1" is negative.
     */
    public static int versionCompare(String a, String b) {
        // split takes a regex, so the dot is escaped; "20.3" gives the parts 20 and 3.
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            // Each part must be a number after trimming, or parseInt throws NumberFormatException,
            // as for "2.0-beta"; a null argument throws NullPointerException at split.
            int aPart = i < aParts.length ? Integer.parseInt(aParts[i].trim()) : 0;
            int bPart = i < bParts.length ? Integer.parseInt(bParts[i].trim()) : 0;
            if (aPart != bPart) {
                // "2.10" against "2.9" compares 10 with 9 and gives a positive result, where plain
                // string order would put it first.
                return Integer.compare(aPart, bPart);
            }
        }
        return 0;
    }
}
