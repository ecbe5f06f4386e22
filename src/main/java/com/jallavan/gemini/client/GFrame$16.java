package com.jallavan.gemini.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class GFrame$16 extends AbstractAction {

final GFrame frame;

public final void actionPerformed(ActionEvent e) {
	// This closes the static current frame, not the frame this action was created with.
	GFrame.currentFrame.hide();
	GFrame.currentFrame.dispose();
}

GFrame$16(GFrame outer) {
frame = outer;
}
}
