package com.jallavan.gemini;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.client.GResultsArea;
import com.jallavan.gemini.client.GStatusArea;
import com.jallavan.gemini.client.GeminiClient;

/**
 * Drives searches for the search tests: the program started as a new install, the stand-in web
 * server as its HTTP proxy (set through the program's proxy preference) and stubs/browser as its
 * browser.
 */
final class SearchRun {
    /**
     * The program's main window, set by start.
     */
    static Window main;

    static void start() throws Exception {
        int port = WebStub.start();
        Gui.startNewInstall();
        // A new install asks to update search services; Cancel skips that.
        Gui.click(Gui.waitForWindow("Update Search Services"), "Cancel");
        main = Gui.findWindow("Gemini UDS");
        // The proxy is saved as preferences first and applied by setProxyParams below.
        GPreferences.saveUseProxy(GPreferences.ProxyType.HTTP, true);
        GPreferences.saveProxyHost(GPreferences.ProxyType.HTTP, "127.0.0.1");
        GPreferences.saveProxyPort(GPreferences.ProxyType.HTTP, port);
        GeminiClient.setProxyParams();
        GPreferences.setCurrentBrowser(WebStub.projectRoot() + "/stubs/browser");
    }

    /** The text field beside the label with this text. */
    static JTextField field(String label) {
        for (JLabel l : Gui.all((Container) main, JLabel.class))
            if (label.equals(l.getText())) return Gui.all(l.getParent(), JTextField.class).get(0);
        throw new AssertionError("no field " + label);
    }

    /** 0: the search services tree, 1: the content types tree. */
    static JTree tree(int i) {
        return Gui.all((Container) main, JTree.class).get(i);
    }

    /** Clicks the tree row showing this text, as the user does; categories are expanded first. */
    static void tick(JTree tree, String text) throws Exception {
        Gui.edt(() -> {
            // getRowCount is read again on each pass, so rows shown by expanding are expanded too.
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
            for (int i = 0; i < tree.getRowCount(); i++) {
                if (!text.equals(tree.getPathForRow(i).getLastPathComponent().toString())) continue;
                Rectangle r = tree.getRowBounds(i);
                // A single click 8 pixels in from the row's left edge, at half its height.
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 8, r.y + r.height / 2, 1, false));
                return;
            }
            throw new AssertionError("no row " + text);
        });
    }

    static String status() {
        // The first label in the status area holds the status line.
        return Gui.all(Gui.all((Container) main, GStatusArea.class).get(0), JLabel.class).get(0).getText();
    }

    /**
     * Enters the primary terms, presses Start Query (answering No to saving the last search) and
     * waits for the search to end; returns the status lines shown meanwhile, the last one the
     * finished one.
     */
    static List<String> search(String terms) throws Exception {
        begin(terms);
        return waitForEnd();
    }

    static void begin(String terms) throws Exception {
        Gui.edt(() -> field("Primary Terms").setText(terms));
        Gui.click((Container) main, "Start Query");
        // After Start Query, either the search starts or the Save Search prompt appears.
        Gui.waitFor(() -> GeminiClient.getGemini().isSearchRunning() || Gui.findWindow("Save Search") != null);
        if (Gui.findWindow("Save Search") != null) {
            Gui.click(Gui.findWindow("Save Search"), "No");
            Gui.waitFor(() -> GeminiClient.getGemini().isSearchRunning());
        }
    }

    static List<String> waitForEnd() throws Exception {
        // A linked set keeps each status line once, in the order first seen.
        Set<String> seen = new LinkedHashSet<String>();
        // A search must end within 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        // The search's running state alone is not enough; the status must also read idle.
        while (GeminiClient.getGemini().isSearchRunning() || !status().startsWith("System Idle:")) {
            // Text from " (" on is cut, so "Searching (3 of 9)" and "Searching (4 of 9)" both add
            // only "Searching".
            seen.add(status().replaceAll(" ?\\(.*", ""));
            if (System.currentTimeMillis() > end) throw new AssertionError("search did not end: " + seen);
            Thread.sleep(20);
        }
        // The final status line is kept whole.
        seen.add(status());
        return new ArrayList<String>(seen);
    }

    static GResultsArea resultsArea() {
        return Gui.all((Container) main, GResultsArea.class).get(0);
    }

    /** The results as the Results tab shows them, in its order. */
    @SuppressWarnings("unchecked")
    static List<AddressData> results() {
        return resultsArea().getResultsAsShown();
    }

    static AddressData result(String titlePart) {
        // The first result in shown order whose title contains the text; null if none does.
        for (AddressData ad : results()) if (ad.getTitle().contains(titlePart)) return ad;
        return null;
    }

    private SearchRun() {
    }
}
