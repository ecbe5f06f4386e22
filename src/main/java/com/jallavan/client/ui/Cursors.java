/*
 * Holds shared default and hand cursor instances; the private constructor keeps the class from
 * being instantiated.
 */
package com.jallavan.client.ui;

import java.awt.Cursor;

public final class Cursors {
	public static final Cursor DEFAULT = new Cursor(Cursor.DEFAULT_CURSOR);
	public static final Cursor HAND = new Cursor(Cursor.HAND_CURSOR);
	
	private Cursors() {
	}
	
}
