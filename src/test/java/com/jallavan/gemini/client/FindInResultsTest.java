package com.jallavan.gemini.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.AddressData;

/** Find in Results over the results of a search against the stand-in web server. */
public class FindInResultsTest {
    static {
        // Runs before any test so the program starts with a fresh home folder.
        Gui.freshHome();
    }

    private static final String SITE = "http://www.star-watch.example/stars/";

    /** The addresses the window's results area lists, sorted. */
    private static List<String> listed(Container window) {
        // Sorting lets the lists be compared whatever order the results area shows them in.
        List<String> l = new ArrayList<>();
        for (Object ad : Gui.all(window, GResultsArea.class).get(0).getResultsAsShown()) l.add(((AddressData) ad).getAddress());
        Collections.sort(l);
        return l;
    }

    private static JTextField field(Container root, String label) {
        // A field is found through its label: the first text field inside the label's parent.
        for (JLabel l : Gui.all(root, JLabel.class))
            if (label.equals(l.getText())) return Gui.all(l.getParent(), JTextField.class).get(0);
        throw new AssertionError("no field " + label);
    }

    private static void find(Window dialog, String terms) throws Exception {
        Gui.edt(() -> field(dialog, "Search for: ").setText(terms));
        Gui.click(dialog, "Find");
    }

    @Test
    public void findAWordInTheResultsOfASearch() throws Exception {
        WebStub.startAsProxy();
        Gui.startNewInstall();
        Gui.click(Gui.waitForWindow("Update Search Services"), "Cancel");
        Window main = Gui.findWindow("Gemini UDS");
        // no results at all: nothing to find in
        assertFalse(Gui.button(main, "Find in Results...").isEnabled());

        Gui.edt(() -> {
            field(main, "Primary Terms").setText("moon");
            JTree services = Gui.all(main, JTree.class).get(0);
            Rectangle r = services.getRowBounds(0); // All Search Services
            // A synthetic single click at the middle of the first row ticks it, as a user's click
            // does.
            services.dispatchEvent(new MouseEvent(services, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 8, r.y + r.height / 2, 1, false));
        });
        Gui.click(main, "Start Query");
        // Waiting for the search to start first stops the next wait from passing before the search
        // has begun.
        Gui.waitFor(() -> GeminiClient.getGemini().isSearchRunning());
        JLabel status = Gui.all(Gui.all(main, GStatusArea.class).get(0), JLabel.class).get(0);
        // The search counts as done only when nothing is running and the status shows "System
        // Idle:"; this allows up to 60 seconds.
        Gui.waitFor(() -> !GeminiClient.getGemini().isSearchRunning() && status.getText().startsWith("System Idle:"), 60000);
        List<String> all = listed(main);
        assertTrue(all.toString(), all.contains(SITE + "index.html")); // holds "moon" but not "craters"

        // the dialog and the results window are built and changed on the event thread only
        List<String> offEdt = Collections.synchronizedList(new ArrayList<>());
        // Only events raised off the event thread are recorded, so the list must still be empty at
        // the end.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (!SwingUtilities.isEventDispatchThread()) offEdt.add(e.toString());
        }, AWTEvent.HIERARCHY_EVENT_MASK);
        Gui.click(main, "Find in Results...");
        Window dialog = Gui.waitForWindow("Find in Results");
        find(dialog, "zebra");
        Gui.click(Gui.waitForMessage("No results were found that match the criteria"), "OK");
        // After the message is closed the dialog must still be showing with Find enabled again,
        // ready for new terms.
        Gui.waitFor(() -> Gui.findMessage("No results were found") == null && Gui.button(dialog, "Find").isEnabled());
        assertTrue(dialog.isShowing());

        find(dialog, "craters");
        Window sub = Gui.waitForWindow("Subsearch Results for 'craters'");
        // Only the two pages holding "craters" are listed; index.html, which lacks it, is left
        // out.
        assertEquals(List.of(SITE + "moon.html", SITE + "telescopes.html"), listed(sub));
        assertFalse(dialog.isShowing());
        // The subsearch must not change the results listed in the main window.
        assertEquals(all, listed(main));
        assertEquals(List.of(), offEdt);
    }
}
