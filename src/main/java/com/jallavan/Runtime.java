package com.jallavan;

/**
 * Run-time settings shared by the whole program.
 */
public final class Runtime {

    /**
     * Turns on debug output and the debug-only tools; set by GeminiClient.main (-d), and by the
     * system property gemini.debug for the other entry points.
     */
    public static boolean DEBUG = Boolean.getBoolean("gemini.debug");

    /**
     * @return the platform's file separator
     */
    public static String getFileSeparator() {
        // Read at each call, so a change to the system property is seen by later calls.
        return System.getProperty("file.separator");
    }

    private Runtime() {
    }
}
