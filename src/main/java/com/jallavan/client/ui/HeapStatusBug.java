/*
 * Shows a small window whose component draws Java heap use as a filled bar with a used/total
 * label, repainted every two seconds. One static frame is built on the first call to
 * showHeapStatusWindow and reused after that. Closing it disposes the frame and clears the field,
 * so the next call builds a new one. The repaint timer and tooltip registration exist only while
 * the component is in a displayed hierarchy: addNotify starts them and removeNotify stops them.
 */
package com.jallavan.client.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class HeapStatusBug extends JComponent implements ActionListener {
	private static JFrame frame;
	private Timer timer;

	public static final void showHeapStatusWindow() {
		if (frame == null) {
			frame = new JFrame();
			JComponent hsb = new HeapStatusBug();
			frame.getContentPane().add(hsb);
			frame.setResizable(false);
			// Sizing from a label that shows the widest expected text keeps the frame from
			// changing size as the numbers change.
			hsb.setPreferredSize((new JLabel("999Mb/999Mb")).getPreferredSize());
			frame.pack();
			frame.addWindowListener(new WindowAdapter() {
				public final void windowClosing(WindowEvent ignore) {
					frame.dispose();
					frame = null;
				}
			});
		}
		frame.show();
		frame.toFront();
	}

	public void addNotify() {
		super.addNotify();
		timer = new Timer(2000, this);
		timer.start();
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public void removeNotify() {
		super.removeNotify();
		timer.stop();
		ToolTipManager.sharedInstance().unregisterComponent(this);
	}

	public String getToolTipText() {
		Runtime rt = Runtime.getRuntime();
		// Values are in kilobytes, and the tooltip text is computed again on each request, so it
		// reflects the heap at hover time.
		int free = (int) (rt.freeMemory() / 1024);
		int tot = (int) (rt.totalMemory() / 1024);
		int inUse = tot - free;

		return new StringBuffer("Java Heap (Used / Total): ").append(inUse)
				.append("kb / ").append(tot).append("kb").toString();
	}

	public void actionPerformed(ActionEvent ignore) {
		repaint();
	}

	public void paintComponent(Graphics g) {
		Runtime rt = Runtime.getRuntime();
		int free = (int) (rt.freeMemory() / 1024);
		int tot = (int) (rt.totalMemory() / 1024);
		int inUse = tot - free;
		int width = getWidth();
		// Example: a total of 65536 KB with 16384 KB free gives inUse 49152 and a ratio of 0.75,
		// so on a 100-pixel width the bar fills 75 pixels and the label reads 48Mb/64Mb.
		float percentage = (float) inUse / (float) tot;

		g.setColor(UIManager.getColor("ProgressBar.selectionBackground"));
		g.fillRect(0, 0, (int) (width * percentage), getHeight());

		String str = new StringBuffer().append(inUse / 1024).append("Mb/")
				.append(tot / 1024).append("Mb").toString();
		FontMetrics fm = g.getFontMetrics();
		Graphics g2 = g.create();

		// The label is drawn twice with complementary clips, so the part over the filled bar uses
		// the selection foreground and the rest uses the normal foreground.
		g2.setClip(0, 0, (int) (width * percentage), getHeight());
		g2.setColor(UIManager.getColor("ProgressBar.selectionForeground"));
		g2.drawString(str, (width - fm.stringWidth(str)) / 2, fm.getAscent());
		g2.dispose();

		g2 = g.create();
		g2.setClip((int) (width * percentage), 0, getWidth()
				- (int) (width * percentage), getHeight());
		g2.setColor(getForeground());
		g2.drawString(str, (width - fm.stringWidth(str)) / 2, fm.getAscent());
		g2.dispose();
	}

	public HeapStatusBug() {
		setDoubleBuffered(true);
		setForeground(UIManager.getColor("Label.foreground"));
		setBackground(UIManager.getColor("Label.background"));
		setFont(UIManager.getFont("Label.font"));
	}
}
