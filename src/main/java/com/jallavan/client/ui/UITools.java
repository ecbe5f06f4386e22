/*
 * Screen helpers for the client UI, built around a usable-screen rectangle computed once when the
 * class loads. The rectangle comes from the com.jallavan.screenDim property or, on macOS without
 * that property, from the Dock's tile size and side. Otherwise it stays null and callers fall back
 * to the toolkit screen size. The class also clamps components onto the screen and wraps dialog
 * text.
 */
package com.jallavan.client.ui;

import com.jallavan.gemini.client.GeminiClient;
import com.jallavan.gemini.client.PlatformType;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public final class UITools {
	private static Rectangle screenBounds = null;

	public static final Rectangle getScreenBounds() {
		// Returns a copy so callers cannot change the cached bounds.
		return (screenBounds == null) ? null : new Rectangle(screenBounds);
	}

	public static final boolean keepComponentOnScreen(Component comp,
			int current_x, int current_y) {
		// Only the size of the cached bounds is used here, not their origin.
		Dimension screen;
		if (screenBounds == null)
			screen = Toolkit.getDefaultToolkit().getScreenSize();
		else
			screen = screenBounds.getSize();

		int xpos = current_x;
		int ypos = current_y;
		int width = comp.getWidth();
		int height = comp.getHeight();

		// Components under 10 pixels in either dimension are not moved, and the method returns
		// false for them.
		if (width < 10 || height < 10)
			return false;

		if (xpos < 0)
			xpos = 0;

		if (xpos + width > screen.width)
			xpos = screen.width - width;

		if (ypos < 0)
			ypos = 0;

		if (ypos + height > screen.height)
			ypos = screen.height - height;

		// A component larger than the screen ends up with a negative position and is not moved,
		// but true is still returned. Example: on a screen 1024 wide, a component 300 wide at x
		// 900 moves to x 724.
		if (xpos > -1 && ypos > -1)
			comp.setLocation(xpos, ypos);

		return true;
	}

	public static final JPanel createMainBorderedPanel() {
		JPanel jp = new JPanel();
		jp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return jp;
	}

	/**
	 * Appends each word followed by a space and starts a new line once the running count reaches
	 * lnWidth. Example: with lnWidth 10, hello big world becomes hello big, a newline, then world,
	 * with each word followed by a space.
	 */
	public static final String formatMsgForDialog(int lnWidth, String msg) {
		StringBuffer sb = new StringBuffer(msg.length());
		StringTokenizer st = new StringTokenizer(msg);
		String tmp;
		int ln = 0;

		while (st.hasMoreTokens()) {
			tmp = st.nextToken();
			sb.append(tmp).append(' ');
			ln += tmp.length() + 1;

			if (ln >= lnWidth) {
				sb.append('\n');
				ln = 0;
			}
		}
		return sb.toString();
	}

	private static final void setScreenBounds() {
		try {
			String str = System.getProperty("com.jallavan.screenDim");

			if (str != null) {
				StringTokenizer st = new StringTokenizer(str, ",");
				int i = -1;
				int x1 = -1;
				int y1 = -1;
				int x2 = -1;
				int y2 = -1;

				i = 0;

				while (st.hasMoreTokens()) {
					if (i == 0)
						x1 = Integer.parseInt(st.nextToken());
					else if (i == 1)
						y1 = Integer.parseInt(st.nextToken());
					else if (i == 2)
						x2 = Integer.parseInt(st.nextToken());
					else if (i == 3)
						y2 = Integer.parseInt(st.nextToken());
					i++;
				}

				// Example: 0,22,1440,900 yields a rectangle at (0, 22) sized 1440 by 878. With
				// fewer than four numbers, a -1 remains and the value is rejected.
				if (x1 >= 0 && x2 >= 0 && y1 >= 0 && y2 >= 0)
					screenBounds = new Rectangle(x1, y1, x2 - x1, y2 - y1);
				else {
					if (com.jallavan.Runtime.DEBUG)
						System.out.println(new StringBuffer(
								"Illegal screen coordinates: ").append(x1)
								.append(',').append(y1).append(',').append(x2)
								.append(',').append(y2).toString());
				}
			} else {
				if (GeminiClient.CURRENT_PLATFORM == PlatformType.MAC_OS)
					try {
						Process p = Runtime.getRuntime().exec(
								"defaults read com.apple.dock tilesize");
						p.waitFor();

						BufferedReader br = new BufferedReader(
								new InputStreamReader(p.getInputStream()));
						int size = Integer.parseInt(br.readLine());
						br.close();

						p = Runtime.getRuntime().exec(
								"defaults read com.apple.dock orientation");
						br = new BufferedReader(new InputStreamReader(p
								.getInputStream()));
						String orientation = br.readLine();
						br.close();

						Dimension screenSize = Toolkit.getDefaultToolkit()
								.getScreenSize();

						if (orientation != null && size > 0) {
							// Example: a tile size of 48 becomes 59. Docked left, the bounds start
							// at x 59 and y 22 and are 59 pixels narrower and 22 pixels shorter
							// than the screen.
							size += 11; // magic numbers for dock buffers

							// TODO: account for multiple screens, auto-hide,
							// etc.

							if (orientation.equalsIgnoreCase("left"))
								screenBounds = new Rectangle(size, 22,
										screenSize.width - size,
										screenSize.height - 22);
							else if (orientation.equalsIgnoreCase("right"))
								screenBounds = new Rectangle(0, 22,
										screenSize.width - size,
										screenSize.height - 22);
							else if (orientation.equalsIgnoreCase("bottom"))
								screenBounds = new Rectangle(0, 22,
										screenSize.width,
										screenSize.height - 22 - size);
							else if (com.jallavan.Runtime.DEBUG)
								System.out
										.println("Encountered oddball Dock orientation: "
												+ orientation);
						}

					} catch (Exception x) {
						if (com.jallavan.Runtime.DEBUG)
							x.printStackTrace();
					}
			}
		} catch (Exception e) {
			if (com.jallavan.Runtime.DEBUG)
				e.printStackTrace();
		}
	}

	static {
		setScreenBounds();
	}

	private UITools() {
	}
}
