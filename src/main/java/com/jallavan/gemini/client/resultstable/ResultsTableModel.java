/*
 * The model behind ResultsTable. Each AddressData becomes a ResultRow of six cells in COLUMN_NAMES
 * order: a checkbox tied to the URL, the rating, a title link, the plain URL string, the modified
 * date and the page size in kB. Rows can be added one at a time or in bulk, removed by
 * AddressData, and read back as a list in model order.
 */
package com.jallavan.gemini.client.resultstable;

import com.jallavan.client.ui.fasttable.DateStringTableCell;
import com.jallavan.client.ui.fasttable.FastTableModel;
import com.jallavan.client.ui.fasttable.FastTableRow;
import com.jallavan.client.ui.fasttable.IntegerTableCell;
import com.jallavan.client.ui.fasttable.LinkTableCell;
import com.jallavan.gemini.AddressData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The ResultsTableModel.  This contains
 * the information used to display elements
 * in the {@link ResultsTable} 
 */
public final class ResultsTableModel extends FastTableModel {

    static final String[] COLUMN_NAMES = { " ", "Rating", "Title", "URL",
            "Modified", "Pg Size" };

    /**
     * The null entry means the URL column has no cell class.
     */
    static final Class[] COLUMN_TYPES = {
            ResultCheckboxCell.class,
            IntegerTableCell.class,
            LinkTableCell.class,
            null,
            DateStringTableCell.class,
            PageSizeTableCell.class };

    /**
     * Medium date and medium time in the default locale, shared by every modified-date cell.
     */
    private static final DateFormat dateFormatter = DateFormat
            .getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.MEDIUM);

    /**
     * Returns the results in model row order, not in any sorted view order.
     */
    public final List getResults() {
        ArrayList al = new ArrayList(getRowCount());
        for (int i = 0, len = getRowCount(); i < len; i++) {
            al.add(getResultAtRow(i));
        }
        return al;
    }

    public final AddressData getResultAtRow(int modelRowIdx) {
        return ((ResultRow) getTableRow(modelRowIdx)).getResult();
    }

    public final void addResult(AddressData ad, ResultsTable t) {
        addRow(new ResultRow(ad, t));
    }

    public final void removeResults(List addressDatas) {
        LinkedList tmpRows = new LinkedList();
        // Keeps only rows whose AddressData is not in the list, matched with contains. For
        // example, rows [a, b, c] with list [b] become [a, c].
        for (int i = 0, len = rows.length; i < len; i++) {
            if (!addressDatas.contains(((ResultRow) rows[i]).getResult()))
                tmpRows.add(rows[i]);
        }
        rows = (FastTableRow[]) tmpRows.toArray(new FastTableRow[tmpRows
                .size()]);
    }

    public final void addResults(List addressDatas, ResultsTable t) {
        // Builds all rows first so they are added in a single addRows call.
        ResultRow[] rows = new ResultRow[addressDatas.size()];
        Iterator iter = addressDatas.iterator();
        int i = 0;
        while (iter.hasNext()) {
            rows[i++] = new ResultRow((AddressData) iter.next(), t);
        }
        addRows(rows);
    }

    private final ResultCheckboxCell createResultCheckbox(ResultsTable t,
            AddressData ad) {
        return new ResultCheckboxCell(t, ad.getAddress());
    }

    private static final DateStringTableCell createDateModifiedCell(
            AddressData ad) {
        long dm = ad.getDateModified();
        // Values at or below 5000 are shown as "Unknown". Their sort key is Long.MAX_VALUE, so
        // they sort after every real date in ascending order.
        if (dm > 5000)
            return new DateStringTableCell(dm, dateFormatter.format(new Date(
                    dm)));
        else
            return new DateStringTableCell(Long.MAX_VALUE, "Unknown");
    }

    public ResultsTableModel(String[] columnNames) {
        super(columnNames);
    }

    public final class ResultRow extends FastTableRow {

        private final AddressData ad;

        public final AddressData getResult() {
            return ad;
        }

        public ResultRow(AddressData ad, ResultsTable t) {
            // The fourth cell is the plain address string, matching the null type for the URL
            // column.
            super(new Comparable[] {
                    createResultCheckbox(t, ad),
                    new IntegerTableCell(ad.getRating()),
                    new LinkTableCell(ad.getAddress(),
                            ad.getTitle() == "No Title Available..." ? ad
                                    .getAddress()
                                    : ad.getTitle()), ad.getAddress(),
                    createDateModifiedCell(ad),
                    new PageSizeTableCell(ad.getContentLength()) });
            this.ad = ad;
        }

    }

}
