/*
 * Lets a panel inside a JScrollPane scroll by a tenth of the visible area per unit step and by a
 * full visible width or height per block step. It stretches to fill the viewport when the viewport
 * is larger than its preferred size. When it is not in a viewport, it never tracks and keeps its
 * preferred size.
 */
package com.jallavan.gemini.client;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A JPanel wrapper class for scrollable areas.
 */
public class ScrollableJPanel extends JPanel implements Scrollable {
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }
    /**
     * A tenth of the visible extent, rounded down; a 450-pixel-wide view scrolls 45 pixels
     * horizontally, and a view under 10 pixels gives 0.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation,
                                          int direction) {
        switch (orientation) {
        case SwingConstants.HORIZONTAL:
            return visibleRect.width / 10;
        case SwingConstants.VERTICAL:
            return visibleRect.height / 10;
        default:
            throw new IllegalArgumentException("Invalid orientation: " + orientation);
        }
    }
    /**
     * One full page of the visible extent, with no overlap kept.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation,
                                           int direction) {
        switch (orientation) {
        case SwingConstants.HORIZONTAL:
            return visibleRect.width;
        case SwingConstants.VERTICAL:
            return visibleRect.height;
        default:
            throw new IllegalArgumentException("Invalid orientation: " + orientation);
        }
    }
    /**
     * Tracking is turned on only while the viewport is wider than the preferred width. For
     * example, a 600-pixel viewport and a 400-pixel preferred width stretch the panel to 600; once
     * the viewport is narrower, it scrolls.
     */
    public boolean getScrollableTracksViewportWidth() {
        if (getParent() instanceof JViewport) {
            return (((JViewport)getParent()).getWidth() > getPreferredSize().width);
        }
        return false;
    }
    public boolean getScrollableTracksViewportHeight() {
        if (getParent() instanceof JViewport) {
            return (((JViewport)getParent()).getHeight() > getPreferredSize().height);
        }
        return false;
    }
}
