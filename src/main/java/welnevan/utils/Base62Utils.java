/*
 * Writes non-negative longs in base 62, using digits, then upper-case letters, then lower-case
 * letters.
 */
package welnevan.utils;

public final class Base62Utils {

    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    public static String longToBase62(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        while (value > 0) {
            // Digits come out lowest first and are reversed at the end: 125 gives '1' and then
            // '2', so the result is "21".
            sb.append(DIGITS[(int) (value % DIGITS.length)]);
            value /= DIGITS.length;
        }
        return sb.reverse().toString();
    }

    public static String longToBase62(String value) {
        return longToBase62(Long.parseLong(value));
    }
}
