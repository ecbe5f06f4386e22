/*
 * Holds one GMainFrame reference, fixed once at construction.
 */
package com.jallavan.gemini.client;

final class GMainFrameRef {
    final GMainFrame frame;
    GMainFrameRef(GMainFrame f) {
        frame = f;
    }
}
