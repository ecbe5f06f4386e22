/*
 * The table of search results. The constructor builds a ResultsTableModel with fixed columns,
 * keeps it as tm and applies the default column widths. addResult and addResults pass this table
 * to the model, so each row's checkbox can fire events back through fireResultsTableEvent.
 * Listeners are kept without duplicates and called in registration order.
 */
package com.jallavan.gemini.client.resultstable;

import com.jallavan.client.ui.fasttable.FastTable;
import com.jallavan.gemini.AddressData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;

public final class ResultsTable extends FastTable {

    /**
     * The first width is the preferred pixel width of a default JCheckBox plus one. The others are
     * passed as given to setDefaultWidths.
     */
    public static final float[] DEFAULT_COLUMN_WIDTHS = { new JCheckBox()
            .getPreferredSize().width + 1, 1f, 0.5f, 1f, 1f, 1f };

    private LinkedList listeners;

    private final ResultsTableModel tm;

    public final void addResultsTableListener(ResultsTableListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public final void removeResultsTableListener(ResultsTableListener l) {
        listeners.remove(l);
    }

    /**
     * Listeners are called on the caller's thread, one after another, before this returns.
     */
    final void fireResultsTableEvent(ResultsTableEvent evt) {
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            ((ResultsTableListener) iter.next())
                    .handleResultsTableEvent(evt);
        }
    }

    public final void addResults(List results) {
        tm.addResults(results, this);
    }

    public final void addResult(AddressData ad) {
        tm.addResult(ad, this);
    }

    private final void initialize() {
        listeners = new LinkedList();
    }

    public ResultsTable() {
        super(ResultsTableModel.COLUMN_NAMES,
                ResultsTableModel.COLUMN_TYPES, new ResultsTableModel(
                        ResultsTableModel.COLUMN_NAMES));
        initialize();
        // The cast is sound because the super constructor was given a ResultsTableModel.
        tm = (ResultsTableModel) getModel();
        setDefaultWidths(ResultsTable.DEFAULT_COLUMN_WIDTHS, true);
    }

}
