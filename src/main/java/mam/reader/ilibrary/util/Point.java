package mam.reader.ilibrary.util;

/**
 * Shortens a count to thousands with one decimal: 1250 gives "1.3" (shown as "1.3k").
 */
public class Point {

    public static String parse(int value) {
        return String.valueOf(Math.round(value / 100.0) / 10.0);
    }
}
