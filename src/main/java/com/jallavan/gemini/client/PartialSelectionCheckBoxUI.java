/*
 * Check box look that paints the box's normal look and, for a partially selected
 * ContentServiceCheckBox, adds a small black bar over the check icon.
 */
package com.jallavan.gemini.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

public class PartialSelectionCheckBoxUI extends BasicCheckBoxUI
{
	private static PartialSelectionCheckBoxUI pui;

	private final ComponentUI eUI;

	/**
	 * One shared instance: the UI of the first box passed in is captured and paints every box;
	 * later arguments are not used.
	 */
	public static PartialSelectionCheckBoxUI getInstance(final ContentServiceCheckBox cb)
	{
		if (pui != null) return pui;
		
		pui = new PartialSelectionCheckBoxUI(cb);
		return pui;
	}

	public void paint(final Graphics g_, final JComponent c)
	{
		this.eUI.paint(g_, c);
		final ContentServiceCheckBox cb = (ContentServiceCheckBox)c;
		if (cb.isPartiallySelected())
		{
			final Rectangle vr = new Rectangle(c.getSize()),
					        ir = new Rectangle(),
					        tr = new Rectangle();

			final Icon altIcon = cb.getIcon();

			final Icon dicon = (altIcon != null) ? altIcon : getDefaultIcon();

			SwingUtilities.layoutCompoundLabel(c, g_.getFontMetrics(), cb.getText(), dicon,
														  cb.getVerticalAlignment(), cb.getHorizontalAlignment(),
														  cb.getVerticalTextPosition(), cb.getHorizontalTextPosition(),
														  vr, ir, tr, this.getDefaultTextIconGap(cb));
			final Color saved = g_.getColor();
			g_.setColor(Color.black);
			// The bar covers the middle third of the icon's width and a sixth of its height,
			// centred vertically; for a 13 x 13 icon, hgap 4, vgap 2 and vstart 5 give a 4 x 2 bar
			// at (ir.x + 4, ir.y + 5).
			final int hgap = ir.width / 3;
			final int vgap = ir.height / 6;
			final int vstart = (ir.height - vgap) / 2;
			g_.fillRect(ir.x + hgap, ir.y + vstart, hgap, vgap);
			g_.setColor(saved);
		}
	}

	private PartialSelectionCheckBoxUI(final ContentServiceCheckBox cb)
	{
		this.eUI = cb.getUI();
	}
}
