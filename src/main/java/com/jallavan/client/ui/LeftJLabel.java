/*
 * JLabel whose three constructors all set left alignment on the X axis, the alignment BoxLayout
 * uses.
 */
package com.jallavan.client.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LeftJLabel extends JLabel {
	public LeftJLabel(String text) {
		this();
		setText(text);
	}

	public LeftJLabel(Icon icon) {
		this();
		setIcon(icon);
	}

	public LeftJLabel() {
		setAlignmentX(Component.LEFT_ALIGNMENT);
	}

}
