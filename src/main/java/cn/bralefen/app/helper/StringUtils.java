/*
 * A single null-safe test for a string that has no characters.
 */
package cn.bralefen.app.helper;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
