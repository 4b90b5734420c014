/*
 * Two unrelated helpers: one compares dotted version strings, the other picks the Russian noun
 * form for a count.
 */
package app.util;

public class PluralUtils {

    /**
     * Compares dotted version numbers part by part as numbers; a missing part counts as 0.
     * Returns a negative number, 0 or a positive number as a is below, equal to or above b.
     */
    public static int compareVersions(String a, String b) {
        // A null version has no parts, so it compares as all zeros.
        String[] left = a == null ? new String[0] : a.trim().split("\\.");
        String[] right = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parsePart(left[i]) : 0;
            int r = i < right.length ? parsePart(right[i]) : 0;
            if (l != r) {
                // The first differing part decides: "7.0.0.4022" against "7.0.1" stops at the
                // third part, where 0 is below 1, and returns a negative number.
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            // A part that is not a number counts as 0, so "7.x" equals "7.0".
            return 0;
        }
    }

    /** The Russian plural form for n: one (1, 21), few (2-4, 22-24) or many (5-20, 25...). */
    public static String plural(int n, String one, String few, String many) {
        int mod100 = Math.abs(n) % 100;
        int mod10 = mod100 % 10;
        // This is checked before the last digit because 11 to 14 take the many form although they
        // end in 1 to 4; 112 gives many, while 121 gives one.
        if (mod100 >= 11 && mod100 <= 14) {
            return many;
        }
        if (mod10 == 1) {
            return one;
        }
        if (mod10 >= 2 && mod10 <= 4) {
            return few;
        }
        return many;
    }
}
