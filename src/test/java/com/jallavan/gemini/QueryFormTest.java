/*
 * Drives the Query tab's content type tree and the Query Assistant popup in the running program;
 * the tests run in name order against one program, with Search Engine ticked in startProgram.
 * openAssistant opens the popup and waits for a showing window with an Apply button, leave types
 * into a field and fires its focus-lost listeners, and close presses Cancel and waits for the
 * window to hide. The assistant's first text field mirrors Primary Terms.
 */
package com.jallavan.gemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;
import com.jallavan.gemini.client.PopupWindow;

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
        // Tree 1 is the content type tree; nothing unticks PDF for the later tests.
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
        Gui.edt(() -> terms.setText("telescope moon"));
        Window popup = openAssistant();
        List<JTextField> fields = Gui.all(popup, JTextField.class);
        List<JComboBox> combos = Gui.all(popup, JComboBox.class);
        // Row one joins binoculars to telescope; row two takes its operator combo's second entry
        // and moon as its keyword. The expected text shows these become an OR group and a NOT
        // group.
        Gui.edt(() -> {
            fields.get(1).setText("binoculars");
            combos.get(1).setSelectedItem("telescope");
            fields.get(2).setText("comets");
            combos.get(2).setSelectedIndex(1);
            combos.get(3).setSelectedItem("moon");
        });
        Gui.click(popup, "Apply");
        // Apply closes the window, and the terms are read only after it hides.
        Gui.waitFor(() -> !popup.isShowing());
        assertEquals("(telescope OR binoculars) (moon NOT comets)", terms.getText());

        // The built query runs as typed: the telescope and moon pages match, the Star Watch page
        // does not.
        SearchRun.search(terms.getText());
        assertNotNull(SearchRun.result("Choosing a first telescope"));
        assertNotNull(SearchRun.result("Watching the moon"));
        assertNull(SearchRun.result("Star Watch"));
    }

    @Test
    public void c_theAssistantCopiesTheMainTermsEachTimeItOpens() throws Exception {
        // an emptied mirror starts the assistant afresh; the focus is kept out of the mirror,
        // as leaving it counts as the user's setting it
        Window popup = openAssistant();
        JTextField mirror = Gui.all(popup, JTextField.class).get(0);
        leave(mirror, "");
        Gui.edt(() -> mirror.setFocusable(false));
        close(popup);
        // Two different terms show the copy is made on every opening, not only the first.
        for (String terms : new String[] {"comets stars", "moon stars"}) {
            Gui.edt(() -> SearchRun.field("Primary Terms").setText(terms));
            close(openAssistant());
            // The mirror is the field fetched at the first opening, so this also expects the same
            // assistant window each time.
            assertEquals(terms, mirror.getText());
        }
        Gui.edt(() -> mirror.setFocusable(true));
    }

    @Test
    public void d_aClosedAssistantNoLongerListensToTheMainWindow() throws Exception {
        close(openAssistant());
        // Closing must remove the assistant from the main window's component listeners.
        for (ComponentListener l : SearchRun.main.getComponentListeners()) assertFalse(l instanceof PopupWindow);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void e_aRowReplacesItsKeywordAsAWordAndSkipsItWhenTheQueryNoLongerHoldsIt() throws Exception {
        Window popup = openAssistant();
        List<JTextField> fields = Gui.all(popup, JTextField.class);
        List<JComboBox> combos = Gui.all(popup, JComboBox.class);
        JTextArea query = Gui.all(popup, JTextArea.class).get(0);
        leave(fields.get(0), "starship stars");
        Gui.edt(() -> {
            // Emptying row two's field leaves only row one to build the query.
            fields.get(2).setText("");
            combos.get(1).setSelectedItem("stars");
        });
        leave(fields.get(1), "planets");
        // "stars" is replaced as a whole word by the row's group, while "starship" stays as it
        // was.
        assertEquals("starship (stars OR planets)", query.getText());
        // the mirror edited but not yet left: the row's keyword is gone from it
        Gui.edt(() -> fields.get(0).setText("moon"));
        // Leaving the row field rebuilds from the mirror's "moon", set but never left, which no
        // longer holds "stars", so the row is skipped.
        leave(fields.get(1), "planets");
        assertEquals("moon", query.getText());
        close(popup);
    }

    /** Types the text into the field and leaves it. */
    private static void leave(JTextField field, String text) throws Exception {
        Gui.edt(() -> {
            field.setText(text);
            for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        });
    }

    @Test
    public void f_standardOptionsTurnServiceAccessBackOnWithItsControls() throws Exception {
        JMenuBar menus = ((JFrame) SearchRun.main).getJMenuBar();
        Gui.edt(() -> Gui.button(menus, "Advanced Query Options").doClick());
        AbstractButton access = Gui.button((Container) SearchRun.main, "Access Search Services");
        Gui.edt(() -> access.doClick());
        // With service access off, the services tree is disabled.
        assertFalse(SearchRun.tree(0).isEnabled());
        Gui.edt(() -> Gui.button(menus, "Standard Query Options").doClick());
        // The empty task lets the events queued by the menu item run before the checks.
        Gui.edt(() -> { });
        assertTrue(access.isSelected());
        // Standard options must both reselect service access and enable the tree again.
        assertTrue(SearchRun.tree(0).isEnabled());
    }

    private static Window openAssistant() throws Exception {
        JComponent open = Gui.all((Container) SearchRun.main, JComponent.class).stream()
                .filter(b -> "Click here to open the Query Assistant.".equals(b.getToolTipText())).findFirst().get();
        Gui.edt(() -> {
            // Tab 0 is selected first so the opener is showing when it gets the mouse events.
            Gui.all((Container) SearchRun.main, JTabbedPane.class).get(0).setSelectedIndex(0);
            // A press and a release at (2, 2) with button 1 and click count 1; no clicked event is
            // sent.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                open.dispatchEvent(new MouseEvent(open, id, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
        });
        // The window may appear only after the events are handled, so the lookup is retried.
        Gui.waitFor(() -> assistant() != null);
        return assistant();
    }

    private static void close(Window popup) throws Exception {
        Gui.click(popup, "Cancel");
        Gui.waitFor(() -> !popup.isShowing());
    }

    private static Window assistant() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && !Gui.all(w, AbstractButton.class).stream().filter(b -> "Apply".equals(b.getText())).toList().isEmpty()) return w;
        return null;
    }
}
