package com.jallavan;

/**
 * Run-time settings shared by the whole program.
 */
public final class Runtime {

    /** Turns on debug output and the debug-only tools; set by GeminiClient.main (-d). */
    public static boolean DEBUG = false;

    /**
     * @return the platform's file separator
     */
    public static String getFileSeparator() {
        return System.getProperty("file.separator");
    }

    private Runtime() {
    }
}
