package com.jallavan.gemini.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JTextArea;
import javax.swing.JToolTip;

/**
 * A tooltip that wraps its text into lines of at most the given number of columns.
 */
class MultilineToolTip extends JToolTip {
    private final JTextArea area;
    private final int columns;

    public void setTipText(String tipText) {
        super.setTipText(tipText);
        area.setText(tipText);
        int length = tipText == null ? 0 : tipText.length();
        // A short tip gets a narrow area, not a full-width one. For example, 12 characters with 40
        // columns give 12 columns. Empty or null text gives 0 columns.
        area.setColumns(Math.min(length, columns));
        // No fixed row count, so the height follows the wrapped lines.
        area.setRows(0);
        // Gives the area its size now, so the layout asked in getPreferredSize sees the wrapped
        // height.
        area.setSize(area.getPreferredSize());
    }

    /** The background only: the text area draws the text. */
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public Dimension getPreferredSize() {
        // The size of the text area under the layout, not the single-line size of the tooltip
        // look.
        return getLayout().preferredLayoutSize(this);
    }

    MultilineToolTip(int columns) {
        this.columns = columns;
        setLayout(new BorderLayout());
        area = new JTextArea();
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setOpaque(false);
        // Same font as the tooltip, so the text matches other tooltips.
        area.setFont(getFont());
        add(area, BorderLayout.CENTER);
    }
}
