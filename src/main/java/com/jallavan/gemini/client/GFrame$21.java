package com.jallavan.gemini.client;

import com.jallavan.client.ui.IconImage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

final class GFrame$21 implements ActionListener {

final GFrame frame;

public final void actionPerformed(ActionEvent e) {
	// The history window is created only once and then reused; later presses just show it again.
	if (GFrame.historyFrame == null) {
		String HISTORY_TITLE = "Query History";
		GFrame.historyFrame = new JFrame("Query History");

		final WindowMenuManager.JWindowMenuItem windowItem = new WindowMenuManager.JWindowMenuItem("Query History",
			GFrame.historyFrame);
			
		GFrame.historyFrame.setIconImage(IconImage.getIcon(GFrame.class.getResourceAsStream("images/gFrameIcon.png"),
			"images/gFrameIcon.png").getImage());

		GFrame.historyFrame.addWindowListener(new WindowAdapter() {
			// This flag keeps windowActivated from adding the menu item again each time the window
			// gains focus.
			private boolean menuItemShowing = false;
				
			public final void windowClosing(WindowEvent we) {
				menuItemShowing = false;
				WindowMenuManager.getInstance().removeItem(windowItem);
			}

			public final void windowActivated(WindowEvent we) {
				if (!menuItemShowing) {
					WindowMenuManager.getInstance().addItem(windowItem);
					menuItemShowing = true;
				}
			}
				
			// Closing or disposing the window removes the menu item the same way as a close
			// request.
			public final void windowClosed(WindowEvent we) {
				windowClosing(we);
			}
		});

		GFrame.historyFrame.setContentPane(GeminiClient.getGemini().getGHistoryArea());
		GFrame.historyFrame.pack();
		GFrame.historyFrame.show();
	}
	else {
		GFrame.historyFrame.show();
	}
}

GFrame$21(GFrame outer) {
frame = outer;
}
}
