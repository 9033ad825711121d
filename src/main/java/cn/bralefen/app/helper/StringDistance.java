/*
 * Turns the edit distance of two strings into a score between 0 and 1, dividing by the longer
 * length. It computes the distance with two rolling rows of the dynamic-programming table.
 */
package cn.bralefen.app.helper;

/**
 * Similarity of two strings from their edit (Levenshtein) distance: 1 for equal strings, down to 0
 * for strings with nothing in common. A null string counts as empty.
 */
public final class StringDistance {
    private StringDistance() {
    }

    public static double sim(String a, String b) {
        String s = a == null ? "" : a;
        String t = b == null ? "" : b;
        int longest = Math.max(s.length(), t.length());
        // Two empty or null strings are equal, and returning early here also avoids dividing by
        // zero.
        if (longest == 0) {
            return 1;
        }
        // Example: kitten and sitting are 3 edits apart and the longer has 7 characters, so the
        // score is 1 - 3/7, about 0.571.
        return 1 - (double) distance(s, t) / longest;
    }

    private static int distance(String s, String t) {
        // Row i holds the edit distances from the first i characters of s to each prefix of t. Row
        // 0 is the cost of inserting j characters.
        int[] previous = new int[t.length() + 1];
        int[] current = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
                // Each cell takes the cheapest of an insertion, a deletion, or a substitution, and
                // a substitution costs 0 when the characters match.
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            // The swap reuses the old row as scratch space. After the loop, previous holds the
            // last completed row.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // When s is empty the loop never runs, and this returns the length of t.
        return previous[t.length()];
    }
}
