package com.jallavan.gemini.client.resultstable;

import com.jallavan.client.ui.fasttable.IntegerTableCell;

/**
 * The PageSizeTableCell.  This is the table
 * cell containing the size of the page (in kB)
 */
public final class PageSizeTableCell extends IntegerTableCell {

    public final float getPreferredWidth() {
        // The width is a fraction, not a pixel count.
        return 0.07f;
    }

    public PageSizeTableCell(int kb) {
        // The display text is, for example, "12k" for 12 while the sort value stays the integer
        // 12.
        super(kb, Integer.toString(kb) + 'k');
    }

    public PageSizeTableCell() {
    }

}
