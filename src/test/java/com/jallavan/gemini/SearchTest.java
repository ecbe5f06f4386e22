/*
 * Drives one running program through the SearchRun and Gui helpers, with state shared from test to
 * test. startProgram starts it once and ticks the service before any search, and the tests rely on
 * the name order: a and b spend two of the three allowed searches, so the search for "moon" in c
 * is the third and "comet" the fourth. The refused attempts in c are expected not to count against
 * that limit. Tests d and e need no window and call DefaultAddressLoader and SSI directly.
 */
package com.jallavan.gemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;
import com.jallavan.util.ThreadPool;

/**
 * Searches against the stand-in search engine from the Query tab, and the checks that refuse a
 * search; then the loader and the search IDs beneath them. One run of the program: the methods
 * run in name order, and the trial allows three searches a run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        SearchRun.start();
        // Ticks the entry labelled "Search Engine" in the first tree, so every later test finds
        // that choice already made.
        SearchRun.tick(SearchRun.tree(0), "Search Engine");
    }

    @Test
    public void a_twoKeywordsFindTheMatchingPagesRatedWithSummaries() throws Exception {
        List<String> seen = SearchRun.search("climbing roses");
        Gui.edt(() -> { }); // the end of the search reaches the button through the event queue
        assertFalse(Gui.button((Container) SearchRun.main, "Stop Query").isEnabled());
        assertTrue(seen.toString(), seen.contains("Contacting Search Services"));
        // The last status message carries the count; a single matching page gives "1 results
        // found."
        assertEquals(seen.toString(), "System Idle: 1 results found.", seen.get(seen.size() - 1));
        AddressData ad = SearchRun.results().get(0);
        assertEquals("http://www.garden-notes.example/garden/roses.html", ad.getAddress());
        assertEquals("Pruning climbing roses", ad.getTitle());
        assertTrue(ad.getRating() > 0);
        // The summary is passed as the failure message, so a failed check shows what was built.
        assertTrue(ad.getSummary(), ad.getSummary().contains("roses"));
    }

    @Test
    public void b_termsNoPageHoldsEndWithNoResults() throws Exception {
        List<String> seen = SearchRun.search("zebra giraffe");
        assertEquals("System Idle: 0 results found.", seen.get(seen.size() - 1));
        assertEquals(0, SearchRun.results().size());
    }

    @Test
    public void c_emptyKeywordsTooManyIterationsAndAFourthSearchAreRefused() throws Exception {
        Container main = (Container) SearchRun.main;
        Gui.edt(() -> SearchRun.field("Primary Terms").setText(""));
        Gui.click(main, "Start Query");
        Gui.click(Gui.waitForMessage("You must enter query terms in the Primary Terms area."), "OK");

        // The iterations box is the only combo box whose tenth item (index 9) is "10"; it is found
        // that way because it has no label.
        @SuppressWarnings("unchecked")
        JComboBox<Object> iterations = Gui.all(main, JComboBox.class).stream()
                .filter(c -> "10".equals(c.getItemAt(9))).findFirst().get();
        SwingUtilities.invokeLater(() -> iterations.setSelectedItem("Other...")); // its question is modal
        Window ask = Gui.waitForMessage("Specify the number of iterations");
        Gui.edt(() -> Gui.all(ask, JTextField.class).get(0).setText("12"));
        Gui.click(ask, "OK");
        // Choosing "Other..." and answering 12 should end with 12 selected, and "Other..." still
        // as the last entry.
        Gui.waitFor(() -> "12".equals(iterations.getSelectedItem()));
        assertEquals("Other...", iterations.getItemAt(iterations.getItemCount() - 1));
        Gui.edt(() -> SearchRun.field("Primary Terms").setText("moon"));
        Gui.click(main, "Start Query");
        // 12 is above the limit of four, so Start Query is refused with a message rather than
        // running a search.
        Gui.click(Gui.waitForMessage("maximum of four iterations"), "OK");
        // Setting 4 puts the box back within the limit, so the next search may run.
        Gui.edt(() -> iterations.setSelectedItem("4"));

        SearchRun.search("moon");
        assertNotNull(SearchRun.result("Watching the moon"));
        // No limit message after the third search: the empty-terms and 12-iteration attempts did
        // not use up a search.
        assertNull(Gui.findMessage("limits the number of searches"));
        Gui.edt(() -> SearchRun.field("Primary Terms").setText("comet"));
        Gui.click(main, "Start Query");
        Gui.click(Gui.waitForMessage("limits the number of searches"), "OK");
        // After the fourth search is refused, the results of the third are still shown.
        assertNotNull(SearchRun.result("Watching the moon"));
    }

    @Test
    public void d_aLoaderGivenNoAddressesReportsItsEnd() throws Exception {
        ThreadPool pool = new ThreadPool(1);
        CountDownLatch finished = new CountDownLatch(1);
        // The loader is given an empty address list, and the test only needs loadingFinished to be
        // called; addressLoaded is never expected.
        new DefaultAddressLoader(new AddressLoaderParent() {
            public void loadingFinished(List loaded) { finished.countDown(); }
            public void addressLoaded(AddressData ad) { }
            public ThreadPool getThreadPool() { return pool; }
        }, new ArrayList<AddressData>(), 1000, new SearchState());
        // Waits at most ten seconds, so a loader that never reports its end fails the test instead
        // of hanging it.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // Releases the one-thread pool made for this test.
        pool.release();
    }

    @Test
    public void e_searchesStartedTogetherGetIDsOfTheirOwn() throws Exception {
        SSI ssi = new SSI(null);
        RawQueryProperties props = new RawQueryProperties();
        props.setPrimaryKeywords("roses");
        Set<String> ids = ConcurrentHashMap.newKeySet();
        // Both tasks of a round wait here and then call newSearch at about the same moment, so ID
        // creation is exercised concurrently.
        CyclicBarrier together = new CyclicBarrier(2);
        ExecutorService users = Executors.newFixedThreadPool(2);
        for (int round = 0; round < 5; round++) {
            List<Future<?>> started = new ArrayList<Future<?>>();
            // The user names change each round ("a0", "b0", "a1", ...), giving ten distinct users
            // over five rounds.
            for (String user : new String[] {"a" + round, "b" + round}) {
                started.add(users.submit(() -> {
                    together.await();
                    ids.add(ssi.newSearch(props, user).getSearchID());
                    // Each search is cancelled by its user once its ID is recorded.
                    ssi.cancelSearch(user);
                    return null;
                }));
            }
            // get rethrows any failure inside a task and gives up after ten seconds.
            for (Future<?> f : started) f.get(10, TimeUnit.SECONDS);
        }
        users.shutdown();
        // Five rounds times two users gives 10; equal IDs collapse in the set, so any clash makes
        // the size smaller.
        assertEquals(10, ids.size());
    }
}
