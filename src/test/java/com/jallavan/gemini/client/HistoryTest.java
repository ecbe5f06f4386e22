package com.jallavan.gemini.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.Search;
import com.jallavan.gemini.XMLIO;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving a search when the next one starts, opening it again from the Query History window, the
 * save prompt on quitting, and the saved file let go. The tests run in order: the second opens
 * what the first saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest {
    static {
        // Runs before anything else, so the saved-search folder starts empty.
        Gui.freshHome();
    }

    /** URL -> rating of the search saved by the first test. */
    static Map<String, Integer> saved;

    @BeforeClass
    public static void startProgram() throws Exception {
        WebStub.startAsProxy();
        startProgramWithServices();
    }

    /** A new install with every search service ticked. */
    private static void startProgramWithServices() throws Exception {
        // Cancels the update prompt of a new install, then clicks the first row of the services
        // tree to tick all services.
        Gui.startNewInstall();
        Gui.click(Gui.waitForWindow("Update Search Services"), "Cancel");
        JTree services = Gui.all(GeminiClient.getGemini().getGMainFrame(), JTree.class).get(0);
        Gui.edt(() -> {
            Rectangle r = services.getRowBounds(0);
            services.dispatchEvent(new MouseEvent(services, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false));
        });
    }

    @Test
    public void t1StartingAnotherSearchOffersToSaveTheFirst() throws Exception {
        GeminiClient g = GeminiClient.getGemini();
        // With before null, runSearch returns as soon as any search exists and has ended.
        Search first = runSearch("roses", null);
        int count = first.getResults().size();
        assertTrue(count > 0);

        startQuery("tomatoes");
        Gui.click(Gui.waitForWindow("Save Search"), "Cancel");
        // Cancel must close the prompt, keep the first search current with its results, start
        // nothing and save nothing.
        Gui.waitFor(() -> Gui.findWindow("Save Search") == null);
        // An empty event-thread task flushes earlier queued events before the checks.
        Gui.edt(() -> { });
        assertSame(first, g.getCurrentSearch());
        assertFalse(g.isSearchRunning());
        assertEquals(count, mainResults().getAllResultsCount());
        assertEquals(0, FileIO.DEFAULT_SEARCH_SAVING_FOLDER.list().length);

        startQuery("tomatoes");
        Window d = Gui.waitForWindow("Save Search");
        JTextField name = Gui.all(d, JTextField.class).get(0);
        JTextArea notes = Gui.all(d, JTextArea.class).get(0);
        AbstractButton yes = Gui.button(d, "Yes");
        Gui.edt(() -> {
            name.setText("Roses");
            notes.setText("pruning pages");
        });
        // the Enter key on Yes saves
        SwingUtilities.invokeLater(() -> yes.dispatchEvent(
                new KeyEvent(yes, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n')));
        // Waits for a search other than first, the "tomatoes" search that starts once saving is
        // done.
        runSearch(null, first);
        assertTrue(first.isSaved());
        // The file name is the name typed in the dialog plus ".qry", and the file holds both the
        // notes and the terms.
        File f = new File(FileIO.DEFAULT_SEARCH_SAVING_FOLDER, "Roses.qry");
        String xml = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("pruning pages") && xml.contains("roses"));
        // Kept for t2, which must see the same URLs and ratings after opening the file.
        saved = ratings(first.getResults());
    }

    @Test
    public void t2QueryHistoryOpensTheSavedSearch() throws Exception {
        GMainFrame mf = GeminiClient.getGemini().getGMainFrame();
        Gui.click(mf.getJMenuBar(), "Query History");
        Window h = Gui.waitForWindow("Query History");
        JTable t = Gui.all(h, JTable.class).get(0);
        // One saved search gives one row: name, terms, result count and notes in columns 0 to 3.
        assertEquals(1, t.getRowCount());
        assertEquals("Roses", t.getValueAt(0, 0));
        assertTrue(String.valueOf(t.getValueAt(0, 1)).contains("roses"));
        assertEquals(String.valueOf(saved.size()), t.getValueAt(0, 2));
        assertEquals("pruning pages", t.getValueAt(0, 3));

        Gui.edt(() -> t.setRowSelectionInterval(0, 0));
        Gui.click(h, "Open");
        // The terms field showing "roses" is the sign that the saved search has been loaded.
        Gui.waitFor(() -> "roses".equals(primaryKeywords().getText()));
        Gui.edt(() -> { });
        assertEquals(saved, ratings(mainResults().getAllResults()));
        // The opened results are expected not to count as fresh.
        assertFalse(mainResults().isFresh());

        // Find in Results over the opened results: "pruning" is in a title, "garden" in the URLs
        Gui.click(mf.getJMenuBar(), "Find in Results...");
        Window fd = Gui.waitForWindow(SubsearchDialog.TITLE);
        JTextField terms = Gui.all(fd, JTextField.class).get(0);
        Gui.edt(() -> terms.setText("pruning garden"));
        Gui.click(fd, "Find");
        Window r = Gui.waitForWindow("Subsearch Results for 'pruning garden'");
        Map<String, Integer> found = ratings(Gui.all(r, GResultsArea.class).get(0).getAllResults());
        // Both words must be found: roses.html is kept and index.html is not.
        assertTrue(found.toString(), found.containsKey("http://www.garden-notes.example/garden/roses.html"));
        assertFalse(found.containsKey("http://www.garden-notes.example/garden/index.html"));
    }

    @Test
    public void t3QuittingOffersToSaveFirstAndNoQuits() throws Exception {
        File log = File.createTempFile("quit", ".log");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + WebStub.port(),
                "-cp", System.getProperty("java.class.path"), HistoryTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(180, TimeUnit.SECONDS);
        // Kills the child only if it is still running after the wait; the log is read in both
        // cases.
        p.destroyForcibly();
        String out = new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(out, ended);
        // main always ends with exit code 3, so 0 shows the program's own quit ended the JVM.
        assertEquals(out, 0, p.exitValue());
        int prompt = out.indexOf("SAVE PROMPT");
        // The save prompt must come before the quit confirmation.
        assertTrue(out, prompt > -1 && out.indexOf("QUIT CONFIRMATION") > prompt);
        // The home folder is the text after "HOME=" up to the end of that line.
        String home = out.substring(out.indexOf("HOME=") + 5, out.indexOf('\n', out.indexOf("HOME="))).trim();
        File folder = new File(home, "Gemini/Search History.group/Recent Queries.group");
        // Answering No must leave the child's recent-queries folder empty.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void t4ASavedSearchFileIsNotHeldOpen() throws Exception {
        File f = new File(FileIO.DEFAULT_SEARCH_SAVING_FOLDER, "Held.qry");
        FileIO.writeXMLDocument(XMLIO.createXMLDocument(GeminiClient.getGemini().getCurrentSearch()), f);
        Path saved = f.toPath().toAbsolutePath();
        // Each entry of /proc/self/fd is a link to a file this process holds open, so none may
        // resolve to the saved file.
        try (DirectoryStream<Path> fds = java.nio.file.Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    assertFalse(saved.equals(java.nio.file.Files.readSymbolicLink(fd)));
                } catch (java.io.IOException closedMeanwhile) {
                }
            }
        }
    }

    /** The quitting run of the third test, in a JVM of its own: quitting ends it. */
    public static void main(String[] args) throws Exception {
        java.io.PrintStream out = System.out; // the program sends System.out to its log
        try {
            quitRun(out);
        } catch (Throwable t) {
            t.printStackTrace(out);
        } finally {
            // Reached only if the program did not end the JVM itself, giving exit code 3 for the
            // parent to see.
            System.exit(3);
        }
    }

    private static void quitRun(java.io.PrintStream out) throws Exception {
        startProgramWithServices();
        // The parent reads this line to find the child's home folder.
        out.println("HOME=" + System.getProperty("user.home"));
        runSearch("roses", null);
        Gui.click(GeminiClient.getGemini().getGMainFrame().getJMenuBar(), "Quit");
        Window d = Gui.waitForWindow("Save Search");
        out.println("SAVE PROMPT");
        Gui.click(d, "No");
        Window q = Gui.waitForMessage("Do you really want to quit?");
        out.println("QUIT CONFIRMATION");
        Gui.click(q, "Yes");
        // Gives the program time to exit after Yes, before the finally block exits with 3.
        Thread.sleep(Gui.WAIT);
    }

    private static void startQuery(String terms) throws Exception {
        Gui.edt(() -> primaryKeywords().setText(terms));
        Gui.click(GeminiClient.getGemini().getGMainFrame(), "Start Query");
    }

    /** Starts a search for terms (unless null), waits for a search other than before to end. */
    private static Search runSearch(String terms, Search before) throws Exception {
        GeminiClient g = GeminiClient.getGemini();
        if (terms != null)
            startQuery(terms);
        // First waits for a new, non-null search, then up to 120 seconds for it to stop running.
        Gui.waitFor(() -> g.getCurrentSearch() != before && g.getCurrentSearch() != null);
        Gui.waitFor(() -> !g.isSearchRunning(), 120000);
        return g.getCurrentSearch();
    }

    private static JTextField primaryKeywords() {
        try {
            // The terms field has no label to find it by, so it is read from a private field of
            // GQueryArea.
            Field f = GQueryArea.class.getDeclaredField("primaryKeywords");
            f.setAccessible(true);
            return (JTextField) f.get(GeminiClient.getGemini().getGQueryArea());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static GResultsArea mainResults() {
        return Gui.all(GeminiClient.getGemini().getGMainFrame(), GResultsArea.class).get(0);
    }

    private static Map<String, Integer> ratings(List<?> results) {
        // Maps each URL to its rating, sorted by URL; two maps are equal when every URL has the
        // same rating.
        Map<String, Integer> m = new TreeMap<>();
        for (Object o : results)
            m.put(((AddressData) o).getAddress(), ((AddressData) o).getRating());
        return m;
    }
}
