/*
 * Runs one search for roses and works the Results tab through dispatched mouse events: ticks a
 * check box, sorts by rating twice, shows preview and details, and opens links. browser.log is
 * expected to gain one line per address opened.
 */
package com.jallavan.gemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.JTableHeader;

import org.junit.Test;

import com.jallavan.Gui;
import com.jallavan.client.ui.fasttable.CheckboxTableCell;

/** The Results tab after a search: check boxes, sorting, preview and details, links. */
public class ResultsTest {

    /**
     * A left click sends press, release and clicked; a popup click uses button 3, with the
     * button-3 mask and the popup-trigger flag on the press only.
     */
    private static void click(JComponent c, int x, int y, boolean popup) throws Exception {
        Gui.edt(() -> {
            int mods = popup ? InputEvent.BUTTON3_DOWN_MASK : 0;
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, mods, x, y, 1, popup, popup ? 3 : 1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, popup ? 3 : 1));
            if (!popup) c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, 1));
        });
    }

    private static void clickCell(JTable t, int row, int col) throws Exception {
        Rectangle r = t.getCellRect(row, col, true);
        // Clicks 4 pixels in from the cell's left edge, at half its height.
        click(t, r.x + 4, r.y + r.height / 2, false);
    }

    @Test
    public void selectSortPreviewAndOpenResults() throws Exception {
        File log = new File("browser.log");
        // Deleting the log first means its later appearance comes from this test's link opening.
        log.delete();
        SearchRun.start();
        SearchRun.tick(SearchRun.tree(0), "Search Engine");
        SearchRun.search("roses");
        Container main = (Container) SearchRun.main;
        JTable table = Gui.all(main, JTable.class).get(0);
        List<AddressData> shown = SearchRun.results();
        // Exactly two results, which the 1 - roses index below relies on.
        assertEquals(2, shown.size());

        clickCell(table, 1, 0);
        assertTrue(((CheckboxTableCell) table.getValueAt(1, 0)).getState());
        assertEquals(List.of(shown.get(1).getAddress()), SearchRun.resultsArea().getSelectionManager().getSelectedResultsUrls());

        JTableHeader header = table.getTableHeader();
        Rectangle rating = header.getHeaderRect(1);
        // Column 1 holds the rating; two header clicks must reverse the order, and differing
        // ratings make the reversal visible.
        click(header, rating.x + 5, rating.y + 5, false);
        int first = SearchRun.results().get(0).getRating(), second = SearchRun.results().get(1).getRating();
        click(header, rating.x + 5, rating.y + 5, false);
        assertEquals(second, SearchRun.results().get(0).getRating());
        assertEquals(first, SearchRun.results().get(1).getRating());
        assertTrue(first != second);

        int roses = SearchRun.results().indexOf(SearchRun.result("Pruning climbing roses"));
        Gui.edt(() -> table.setRowSelectionInterval(roses, roses));
        Gui.click(main, "Preview");
        // The preview fills in after the click, so the test waits for the page text.
        Gui.waitFor(() -> Gui.all(main, JTextArea.class).stream().anyMatch(a -> a.getText().contains("Climbing roses flower best")));
        // another row's preview is written on the event thread
        JTextArea preview = Gui.all(main, JTextArea.class).stream().filter(a -> a.getText().contains("Climbing roses")).findFirst().get();
        List<String> offEdt = Collections.synchronizedList(new ArrayList<>());
        preview.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
            public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
            public void changedUpdate(DocumentEvent e) { if (!SwingUtilities.isEventDispatchThread()) offEdt.add(Thread.currentThread().getName()); }
        });
        // With two rows, 1 - roses is the other row.
        Gui.edt(() -> table.setRowSelectionInterval(1 - roses, 1 - roses));
        Gui.waitFor(() -> preview.getText().contains("Welcome to Garden Notes"));
        Gui.edt(() -> table.setRowSelectionInterval(roses, roses));
        Gui.waitFor(() -> preview.getText().contains("Climbing roses flower best"));
        // Every preview update, switching away and back, must have run on the event thread.
        assertEquals(List.of(), offEdt);
        Gui.click(main, "Details");
        // the details show the summary's HTML as such, its terms in bold
        Gui.waitFor(() -> Gui.text(main).replaceAll("\\s+", " ").contains("Found:</b> Search Engine<br><b>Summary: </b>"));

        // Clicking column 2 of the roses row opens its address, which creates the log.
        clickCell(table, roses, 2);
        Gui.waitFor(() -> log.exists());
        Rectangle r = table.getCellRect(1 - roses, 3, true);
        // A right click on column 3 of the other row brings up the menu holding Open Link in
        // Browser.
        click(table, r.x + 4, r.y + 4, true);
        Gui.click(Gui.findWindow("Gemini UDS"), "Open Link in Browser");
        Gui.waitFor(() -> {
            try {
                // Read errors while the file is being written count as not done yet.
                return Files.readAllLines(log.toPath()).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        // Roses comes first from the cell click, then the other row's address from the menu.
        assertEquals(List.of("http://www.garden-notes.example/garden/roses.html", "http://www.garden-notes.example/garden/index.html"),
                Files.readAllLines(log.toPath()));
    }
}
