/*
 * String helper that the shrinker moved here: concatenation of two values as text.
 */
package A;

public final class StringUtils {
    private StringUtils() {}

    public static String concat(String a, Object b) {
        return a + b;
    }
}
