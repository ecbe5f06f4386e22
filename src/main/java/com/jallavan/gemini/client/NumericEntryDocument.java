/*
 * Document that accepts an insertion only if the resulting text parses as an int from the minimum
 * (inclusive) up to the maximum (exclusive) given at construction.
 */
package com.jallavan.gemini.client;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumericEntryDocument extends PlainDocument
{
	private int MINIMUM_ACCEPTED;
	private int MAXIMUM_ACCEPTED;

	public void insertString(final int offset, final String str_, final AttributeSet a)
	{
		if (str_ == null || str_.length() == 0) return;

		try
		{
			final AbstractDocument.Content c = getContent();

			// make a string with the entered digit
			final String newInsertStr = c.getString(0, offset) + str_ + c.getString(offset, c.length() - offset - 1);
			// create an int
			final int num = Integer.parseInt(newInsertStr);
			// check the size
			if (num >= MINIMUM_ACCEPTED && num < MAXIMUM_ACCEPTED) super.insertString(offset,str_,a);
		}
		catch (final NumberFormatException nfe) { return; }
		catch (final BadLocationException ble) { return; }
	}

	public NumericEntryDocument(final int minimum, final int maximum)
	{
		this.MINIMUM_ACCEPTED = minimum;
		this.MAXIMUM_ACCEPTED = maximum;
	}
}
