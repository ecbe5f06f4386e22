/*
 * Runs the search service updater against a local HTTP server from WebStub, which the program is
 * sent to with -ssupdate at start. The tests run in name order on one program instance: a cancels
 * the updater that opens at the start of a new install, b installs one offered service and
 * searches through it, c points the updater at bad addresses and checks that nothing changed, and
 * d runs the service tester. runUpdater reaches the updater through the preferences dialog and
 * reuses that dialog when it is already open; listed and node read what lists and trees hold.
 */
package com.jallavan.gemini.client;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.GPreferences;

/** The search service updater against the stand-in update server (stubs/webserver.py). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SSUpdaterTest {
    /**
     * Title of the updater window, used both to wait for it and to check that it closed.
     */
    static final String UPDATER = "Update Search Services";
    /**
     * Kept so that test c can put the updater back on the working server.
     */
    static String serverURL;

    @BeforeClass
    public static void startNewInstall() throws Exception {
        // startAsProxy returns the port of the local server, and the program is started in debug
        // mode with that update address.
        serverURL = "http://127.0.0.1:" + WebStub.startAsProxy() + "/home/servlet/SSUpdater";
        Gui.startNewInstall("-con", "-d", "-ssupdate", serverURL);
    }

    /** Preferences, Run Updater, then the updater's own Run Updater. */
    static void runUpdater() throws Exception {
        // Preferences is only opened when it is not already showing, since some earlier steps
        // leave it open.
        if (Gui.findWindow("Preferences") == null) Gui.click(Gui.findWindow("Gemini UDS"), "Preferences...");
        Gui.click(Gui.waitForWindow("Preferences"), "Run Updater");
        Gui.click(Gui.waitForWindow(UPDATER), "Run Updater");
    }

    /**
     * Every element of every JList in the window, in component order, as strings, so several lists
     * flatten into one.
     */
    static List<String> listed(Window w) {
        List<String> items = new ArrayList<String>();
        for (JList<?> l : Gui.all(w, JList.class))
            for (int i = 0; i < l.getModel().getSize(); i++) items.add(String.valueOf(l.getModel().getElementAt(i)));
        return items;
    }

    /**
     * Returns the first node, depth-first, whose user object prints as name, or null, which
     * callers poll on until the tree is updated.
     */
    static DefaultMutableTreeNode node(JTree tree, String name) {
        Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (name.equals(String.valueOf(n.getUserObject()))) return n;
        }
        return null;
    }

    @Test
    public void a_aNewInstallIsDueSoTheUpdaterOpensAtStart() throws Exception {
        Window w = Gui.waitForWindow(UPDATER);
        // A new install is due at once. Cancelling sets the local time of the last update to now,
        // checked to within 60 s.
        assertTrue(Gui.text(w).contains("The updater is scheduled to run now"));
        Gui.click(w, "Cancel");
        Gui.waitFor(() -> Gui.findWindow(UPDATER) == null);
        // cancelling counts as an update: the next start is not due
        assertTrue(System.currentTimeMillis() - GPreferences.getLocalTimeOfLastUpdate() < 60000);
    }

    @Test
    public void b_offeredServicesAreListedAndTheChosenOneInstalled() throws Exception {
        runUpdater();
        Window offer = Gui.waitForWindow("Updated Search Services");
        // The server offers two services, and both are listed.
        assertEquals(Arrays.asList("Garden Search (Home and Garden)", "Sky Search (Science/Astronomy)"), listed(offer));
        // all are selected at first: pick Garden Search alone in the list of new services
        for (JList<?> l : Gui.all(offer, JList.class))
            if (l.getModel().getSize() > 0) Gui.edt(() -> l.setSelectedIndex(0));
        Gui.click(offer, "Install");
        Gui.click(Gui.waitForMessage("Install complete."), "OK");
        assertTrue(new File(FileIO.SERVICES_FOLDER, "Garden Search.svc").isFile());
        assertFalse(new File(FileIO.SERVICES_FOLDER, "Sky Search.svc").exists());

        // it shows in the query's service tree and a search goes through it
        Gui.click(Gui.findWindow("Preferences"), "Cancel");
        GQueryArea query = GeminiClient.getGemini().getGQueryArea();
        Gui.waitFor(() -> node(query.seTree, "Garden Search") != null);
        // The tree node's user object is a ContentServiceCheckBox, and doClick ticks it as a click
        // would.
        Gui.edt(() -> ((ContentServiceCheckBox) node(query.seTree, "Garden Search").getUserObject()).doClick());
        // The primary-terms field is the first text field in the same panel as its label.
        JLabel primary = Gui.all(query, JLabel.class).stream().filter(l -> "Primary Terms".equals(l.getText())).findFirst().get();
        Gui.edt(() -> Gui.all(primary.getParent(), JTextField.class).get(0).setText("roses"));
        Gui.click(query, "Start Query");
        GResultsArea results = Gui.all(Gui.findWindow("Gemini UDS"), GResultsArea.class).get(0);
        Gui.waitFor(() -> results.getResultsAsShownCount() > 0, 60000);
        AddressData first = (AddressData) results.getResultsAsShown().get(0);
        // Results may take up to 60 s; the first must come from the newly installed service.
        assertEquals("Garden Search", first.getCullSource());

        // the reply's date is kept: the server has nothing newer
        runUpdater();
        // Run again, the updater finds nothing newer than the date it kept and says so.
        Gui.click(Gui.waitForMessage("Your search services are up to date."), "OK");
        Gui.waitFor(() -> Gui.findWindow(UPDATER) == null);
    }

    @Test
    public void c_anUnreachableServerOrAReplyThatIsNotTheUpdateXmlAbortsTheUpdate() throws Exception {
        // Snapshots the installed services and the server-side update time, which neither failure
        // may change.
        List<String> before = Arrays.asList(FileIO.SERVICES_FOLDER.list());
        long lastUpdate = GPreferences.getTimeOfLastUpdate();
        int closed;
        // The port is taken and then freed, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The static defaultServerURL is set directly, replacing the address given on the command
        // line.
        SearchServiceUpdater.defaultServerURL = "http://127.0.0.1:" + closed + "/home/servlet/SSUpdater";
        runUpdater();
        Gui.click(Gui.waitForMessage("Couldn't connect to update server"), "OK");

        // the stand-in's search page: HTML, not an update reply
        SearchServiceUpdater.defaultServerURL = "http://127.0.0.1:" + WebStub.port() + "/search";
        // A search page that returns HTML and no update reply must be reported as mangled.
        runUpdater();
        Gui.click(Gui.waitForMessage("Reply from server was mangled"), "OK");

        // The working address is restored before the checks, so later tests reach the server even
        // if a check fails.
        SearchServiceUpdater.defaultServerURL = serverURL;
        assertEquals(before, Arrays.asList(FileIO.SERVICES_FOLDER.list()));
        assertEquals(lastUpdate, GPreferences.getTimeOfLastUpdate());
    }

    @Test
    public void d_theSearchServiceTesterHearsFromEachServiceWithItsGuaranteedTerms() throws Exception {
        // The tester is started from the menu bar and given up to 60 s; its text must begin with
        // the success sentence.
        Gui.click(GeminiClient.getGemini().getGMainFrame().getJMenuBar(), "Search Service Tester");
        Gui.waitFor(() -> Gui.findWindow("Search Service Tester") != null, 60000);
        String said = Gui.text(Gui.findWindow("Search Service Tester"));
        assertTrue(said, said.startsWith("Every search service returned results."));
    }
}
