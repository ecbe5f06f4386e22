package com.jallavan.gemini.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

final class GFrame$39 extends KeyAdapter {

final JButton yes;

public final void keyTyped(KeyEvent e) {
	int typed = e.getKeyChar();
	// The typed character is compared both with VK_ENTER and with a carriage return, so either
	// form of Enter triggers yes.
	if (typed == KeyEvent.VK_ENTER || typed == '\r') {
		yes.doClick();
	}
}

GFrame$39(JButton yesButton) {
yes = yesButton;
}
}
