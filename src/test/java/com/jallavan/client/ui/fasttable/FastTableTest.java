/*
 * Tests the fast table model's insert events, the visibility check of a model event, and the
 * table's renderer fallback. The inserts helper attaches a listener, runs the adding code and
 * returns one "first-last" entry per event fired, so each test compares the exact event ranges.
 */
package com.jallavan.client.ui.fasttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;

import org.junit.Test;

/** The fast table and its model: insert events, visibility of rows, renderers. */
public class FastTableTest {

    /** A column type whose factory gives no renderer of its own. */
    public static class PlainCell implements Comparable, RendererSupportFactory {
        public int compareTo(Object o) {
            return 0;
        }

        /**
         * Giving no renderer is the case the last test needs: the table must then supply one
         * itself.
         */
        public FastTableCellRenderer getCellRenderer() {
            return null;
        }

        public MouseListener getTableMouseListener() {
            return null;
        }

        public MouseMotionListener getTableMouseMotionListener() {
            return null;
        }
    }

    /** The first and last row of each event the model fires, with live sorting off. */
    static List<String> inserts(FastTableModel m, Runnable adding) {
        final List<String> seen = new ArrayList<String>();
        // Each event becomes its first and last row joined by a dash, so one row added at index 0
        // shows as 0-0.
        m.addTableModelListener(e -> seen.add(e.getFirstRow() + "-" + e.getLastRow()));
        adding.run();
        return seen;
    }

    @Test
    public void addingOneRowReportsThatRow() {
        FastTableModel m = new FastTableModel(new String[] {"a"});
        assertEquals(Arrays.asList("0-0"), inserts(m, () -> m.addRow(new Comparable[] {"x"})));
    }

    @Test
    public void addingRowsReportsThoseRows() {
        FastTableModel m = new FastTableModel(new String[] {"a"});
        // Both rows must arrive in a single event spanning rows 0 to 1, not in one event per row.
        assertEquals(Arrays.asList("0-1"), inserts(m, () -> m.addRows(Arrays.asList(new Comparable[] {"x"}, new Comparable[] {"y"}))));
    }

    @Test
    public void rowsInTheMiddleOfTheViewAreVisible() {
        FastTable t = new FastTable(new String[] {"a"});
        FastTableModel m = (FastTableModel) t.getModel();
        // Fifty rows against a viewport twenty rows high leave rows outside the view, so
        // visibility is not trivially true.
        for (int i = 0; i < 50; i++) m.addRow(new Comparable[] {"row " + i});
        JScrollPane sp = new JScrollPane(t);
        sp.setSize(200, 20 * t.getRowHeight());
        // Both layouts are done by hand so the table gets a visible area without being placed in a
        // window.
        sp.doLayout();
        sp.getViewport().doLayout();
        assertTrue(new FastTableModel.FastTableModelEvent(m, m).updateEvent(4, 6, 1, true).isVisible(t));
    }

    @Test
    public void aColumnWithoutItsOwnRendererGetsTheDefault() {
        FastTable t = new FastTable(new String[] {"a"}, new Class[] {PlainCell.class});
        t.setFont(new Font("Dialog", Font.PLAIN, 14));
        assertNotNull(t.getCellRenderer(0, 0));
    }
}
