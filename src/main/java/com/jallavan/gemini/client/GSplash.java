package com.jallavan.gemini.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The start-up window: shows itself as soon as it is built and tells the step the start is at
 * until it is disposed.
 */
class GSplash extends JWindow {

	private final JLabel step;

	/**
	 * Shows the step the start is at.
	 */
	void setText(String s) {
		step.setText(s);
	}

	GSplash() {
		JPanel p = new JPanel(new BorderLayout(0, 10));
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
			BorderFactory.createEmptyBorder(20, 30, 15, 30)));
		JLabel name = new JLabel("Gemini UDS", SwingConstants.CENTER);
		name.setFont(name.getFont().deriveFont(Font.BOLD, 24f));
		p.add(name, BorderLayout.NORTH);
		p.add(new JLabel("Unified Datamining System, version " + GeminiClient.GEMINI_VERSION,
			SwingConstants.CENTER), BorderLayout.CENTER);
		// Kept in a field so setText can replace the text; it sits below the name and version.
		step = new JLabel("Starting...", SwingConstants.CENTER);
		p.add(step, BorderLayout.SOUTH);
		getContentPane().add(p);
		// pack sizes the window to its labels; the width set below only ever widens it.
		pack();
		// wide enough for the longest step
		setSize(Math.max(getWidth(), 360), getHeight());
		// Centring uses the current size, so it has to come after pack and setSize.
		setLocationRelativeTo(null);
		show();
	}
}
