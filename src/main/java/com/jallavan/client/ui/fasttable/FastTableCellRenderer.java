package com.jallavan.client.ui.fasttable;

import java.awt.Font;

import javax.swing.table.TableCellRenderer;

/**
 * A table cell renderer whose font can be set, appropriate for cell rendering
 * in FastTables.
 */
public interface FastTableCellRenderer 
    extends TableCellRenderer {

    /**
     * Lets FastTable push its font to every column renderer when the table font changes.
     */
    public void setFont(Font font);

}
