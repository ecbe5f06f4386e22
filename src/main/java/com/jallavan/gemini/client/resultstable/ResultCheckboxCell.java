/*
 * A checkbox cell for one result row that remembers the row's URL and its table. Each action on
 * the checkbox fires a CHECKBOX_STATE_TYPE ResultsTableEvent, with this cell as the source and the
 * URL as the data, to the table's listeners. The no-argument constructor leaves both fields null
 * and adds no listener.
 */
package com.jallavan.gemini.client.resultstable;

import com.jallavan.client.ui.fasttable.CheckboxTableCell;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ResultCheckboxCell extends CheckboxTableCell implements
        ActionListener {

    private final String url;

    private final ResultsTable table;

    public final String getUrl() {
        return url;
    }

    public final void actionPerformed(ActionEvent e) {
        table.fireResultsTableEvent(new ResultsTableEvent(this,
                ResultsTableEvent.CHECKBOX_STATE_TYPE, url));
    }

    public ResultCheckboxCell(ResultsTable t, String url) {
        super(false);
        this.url = url;
        this.table = t;
        addActionListener(this);
    }

    public ResultCheckboxCell() {
        this.url = null;
        this.table = null;
    }
}
