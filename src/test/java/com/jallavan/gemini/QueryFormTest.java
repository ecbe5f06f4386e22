package com.jallavan.gemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;

/** The Query tab's content type tree and its Query Assistant. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QueryFormTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        SearchRun.start();
        SearchRun.tick(SearchRun.tree(0), "Search Engine");
    }

    @Test
    public void a_aTickedContentTypeMarksTheResultsOfThatType() throws Exception {
        SearchRun.tick(SearchRun.tree(1), "PDF");
        SearchRun.search("roses");
        AddressData guide = SearchRun.result("Pruning climbing roses");
        assertTrue(guide.containsRequestedContentTypes());
        assertEquals("PDF", guide.contentTypesToString());
        assertFalse(SearchRun.result("Garden Notes").containsRequestedContentTypes());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void b_theQueryAssistantBuildsAQueryWithOrAndNotThatTheSearchRuns() throws Exception {
        Container main = (Container) SearchRun.main;
        JTextField terms = SearchRun.field("Primary Terms");
        Gui.edt(() -> {
            Gui.all(main, JTabbedPane.class).get(0).setSelectedIndex(0);
            terms.setText("telescope moon");
        });
        JComponent open = Gui.all(main, JComponent.class).stream()
                .filter(b -> "Click here to open the Query Assistant.".equals(b.getToolTipText())).findFirst().get();
        Gui.edt(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                open.dispatchEvent(new MouseEvent(open, id, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
        });
        Gui.waitFor(() -> assistant() != null);
        Window popup = assistant();
        List<JTextField> fields = Gui.all(popup, JTextField.class);
        List<JComboBox> combos = Gui.all(popup, JComboBox.class);
        Gui.edt(() -> {
            fields.get(1).setText("binoculars");
            combos.get(1).setSelectedItem("telescope");
            fields.get(2).setText("comets");
            combos.get(2).setSelectedIndex(1);
            combos.get(3).setSelectedItem("moon");
        });
        Gui.click(popup, "Apply");
        Gui.waitFor(() -> !popup.isShowing());
        assertEquals("(telescope OR binoculars) (moon NOT comets)", terms.getText());

        SearchRun.search(terms.getText());
        assertNotNull(SearchRun.result("Choosing a first telescope"));
        assertNotNull(SearchRun.result("Watching the moon"));
        assertNull(SearchRun.result("Star Watch"));
    }

    private static Window assistant() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && !Gui.all(w, AbstractButton.class).stream().filter(b -> "Apply".equals(b.getText())).toList().isEmpty()) return w;
        return null;
    }
}
