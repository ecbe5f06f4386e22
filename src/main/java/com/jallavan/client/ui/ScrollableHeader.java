/*
 * Builds a one-line header panel: a label pushed left by glue, on an opaque background with a
 * one-pixel black bottom line, and a text colour chosen for contrast.
 */
package com.jallavan.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public final class ScrollableHeader extends JPanel {
	private JLabel title;

	public final String getHeaderText() {
		return title.getText();
	}

	public final void setHeaderText(String text) {
		title.setText(text);
		repaint();
	}

	public final void setFont(Font f) {
		super.setFont(f);

		// This override can run from the superclass constructor before title exists, which is why
		// title is checked for null.
		if (title != null)
			title.setFont(f);
	}

	private final void initTitle() {
		title = new JLabel();
	}

	public ScrollableHeader(String t, Color color) {
		initTitle();
		title.setText(new StringBuffer(" ").append(t).toString());
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Forces full opacity first. Then an average channel value above 128 gets black text and
		// anything else gets white: for example, (200, 200, 50) averages 150 and gets black.
		color = (color.getAlpha() == 255) ? color : new Color(color.getRed(),
				color.getGreen(), color.getBlue(), 255);
		setBackground(color);
		int sum = (color.getRed() + color.getGreen() + color.getBlue()) / 3;
		title.setForeground((sum > 128) ? Color.black : Color.white);
		setBorder(ScrollableHeaderBorder.INSTANCE);
		add(title);
		add(Box.createHorizontalGlue());
	}

	private static final class ScrollableHeaderBorder implements Border {
		/**
		 * One stateless instance is shared, and the bottom inset of 1 reserves the pixel row that
		 * the line is drawn on.
		 */
		private static final Insets insets = new Insets(0, 0, 1, 0);

		public final Insets getBorderInsets(Component ignore) {
			return insets;
		}

		public final boolean isBorderOpaque() {
			return true;
		}

		public final void paintBorder(Component ignore, Graphics g, int x,
				int y, int width, int height) {
			g.setColor(Color.black);
			g.drawLine(0, height - 1, width, height - 1);
		}

		public static final ScrollableHeaderBorder INSTANCE = new ScrollableHeaderBorder();
	}
}
