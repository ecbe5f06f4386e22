/*
 * Wraps an AWT image as a Swing icon and caches icons loaded from streams by id in a shared map,
 * locking on that map. Loading reads the stream into bytes and lets the toolkit build the image.
 * It then polls a private dummy component until the size is known, so width and height can be
 * stored. Finalizing an instance removes its id from the cache.
 */
package com.jallavan.client.ui;

import com.jallavan.io.CommonOps;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.Icon;

public final class IconImage implements Icon {
	private static final HashMap IMAGES = new HashMap();
	/**
	 * Dummy component that serves only as the target and observer when images are prepared and
	 * checked.
	 */
	private static final Component COMP = new Component() {
	};

	private int width;
	private int height;
	private final Object id;
	private Image image;

	/**
	 * Polls until width and height are known; with full set it also waits until the image is fully
	 * prepared. Either wait ends when loading fails.
	 */
	private final void prepareImage(boolean full) {
		boolean w = false;
		boolean h = false;
		COMP.prepareImage(image, COMP);

		while (true) {
			int flags = COMP.checkImage(image, COMP);
			w = ImageObserver.WIDTH == (flags & ImageObserver.WIDTH);
			h = ImageObserver.HEIGHT == (flags & ImageObserver.HEIGHT);
			if ((flags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) break;
			if (w && h) {
				if (full) {
					while (!COMP.prepareImage(image, COMP) && (COMP.checkImage(image, COMP) & (ImageObserver.ERROR | ImageObserver.ABORT)) == 0) {
						try {
							wait(10);
						} catch (Exception ignore) {
						}
					}
					break;
				}
				break;
			}
			try {
				wait(5);
			} catch (Exception ignore) {
			}
		}
	}

	public static final IconImage getIcon(Object id) {
		synchronized (IMAGES) {
			return (IconImage) IMAGES.get(id);
		}
	}

	public static final IconImage getIcon(InputStream input, Object id) {
		synchronized (IMAGES) {
			IconImage img = (IconImage) IMAGES.get(id);

			if (img == null) {
				try {
					img = new IconImage(input, id, true);
				} catch (Exception ex) {
					if (com.jallavan.Runtime.DEBUG)
						ex.printStackTrace();
				}
				// The id is stored even when loading failed, so it then maps to null and later
				// calls return null without reading a new stream.
				IMAGES.put(id, img);
			}
			return img;
		}
	}

	private static final void release(Object id) {
		synchronized (IMAGES) {
			IMAGES.remove(id);
		}
	}

	public final int getIconHeight() {
		return height;
	}

	public final int getIconWidth() {
		return width;
	}

	public final void paintIcon(Component c, Graphics g, int x, int y) {
		g.drawImage(image, x, y, c);
	}

	public final Image getImage() {
		return image;
	}

	protected final void finalize() {
		release(id);
	}

	/**
	 * Height comes before width here, unlike the public constructor, which swaps its arguments to
	 * match.
	 */
	public final void setImage(Image image, int height, int width) {
		this.image = image;
		this.height = height;
		this.width = width;
		prepareImage(true);
	}

	public final String toString() {
		return new StringBuffer("IconImage [name: ").append(id).append(
				" | width: ").append(width).append(" | height: ").append(height)
				.append(']').toString();
	}

	public IconImage(Image image, int width, int height) {
		id = "";
		setImage(image, height, width);
	}

	private IconImage(InputStream input, Object id, boolean prep)
			throws IOException {
		try {
			image = Toolkit.getDefaultToolkit().createImage(
					CommonOps.readStream(input));
			if (image == null)
				throw new IOException("Could not read image from InputStream");
			// Size is read only after preparation, so getWidth and getHeight no longer return -1
			// for an image that has not loaded yet.
			prepareImage(prep);
			this.width = image.getWidth(null);
			this.height = image.getHeight(null);
			this.id = id;
		} finally {
			try {
				// The stream is closed whether or not reading succeeds, so callers hand over
				// ownership of it.
				input.close();
			} catch (Exception ex) {
				if (com.jallavan.Runtime.DEBUG)
					ex.printStackTrace();
			}
		}
	}
}
