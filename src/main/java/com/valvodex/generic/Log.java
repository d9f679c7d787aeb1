/*
 * Sends each message to android.util.Log under one fixed tag, at debug, info, warning or error
 * level. Callers pass a printf-style pattern with its arguments, and format builds the text first.
 */
package com.valvodex.generic;

/** Format-string wrapper over android.util.Log; a message without arguments is logged as is. */
public class Log {
    private static final String TAG = "Valvodex";

    private static String format(String fmt, Object... args) {
        // With no arguments the pattern is returned unchanged, so a literal % in a plain message
        // is never read as a format specifier.
        return args.length > 0 ? String.format(fmt, args) : fmt;
    }

    public static void d(String fmt, Object... args) {
        android.util.Log.d(TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        android.util.Log.i(TAG, format(fmt, args));
    }

    public static void w(String fmt, Object... args) {
        android.util.Log.w(TAG, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        android.util.Log.e(TAG, format(fmt, args));
    }
}
