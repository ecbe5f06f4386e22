/*
 * Checks the crawler through full searches and on single pages. The tests run in name order and
 * share one program started in startProgram: the first follows links from the Search Engine's
 * result for two iterations, the second crawls from a typed seed address with service access
 * toggled off. The last two pass one page straight to DefaultHTMLCrawler through linksOn.
 */
package com.jallavan.gemini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;

/**
 * Localized webcrawling from the search engine's results, and from seed addresses alone; the
 * links the crawler takes from a page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrawlTest {
    static Container main;

    @BeforeClass
    public static void startProgram() throws Exception {
        SearchRun.start();
        main = (Container) SearchRun.main;
        Gui.click(main, "Advanced Query Options");
        SearchRun.tick(SearchRun.tree(0), "Search Engine");
    }

    @Test
    public void a_twoIterationsRatePagesFoundOnlyByFollowingLinks() throws Exception {
        // The iterations box is picked out as the combo box whose tenth item, at index 9, is "10".
        @SuppressWarnings("unchecked")
        JComboBox<Object> iterations = Gui.all(main, JComboBox.class).stream()
                .filter(c -> "10".equals(c.getItemAt(9))).findFirst().get();
        Gui.edt(() -> iterations.setSelectedItem("2"));
        SearchRun.search("sourdough starter");
        // the engine lists only the first page; the others ask engines not to list them
        assertEquals(0, SearchRun.result("Baking sourdough bread").getIterationFoundAt());
        AddressData care = SearchRun.result("Caring for a sourdough starter");
        AddressData rye = SearchRun.result("A rye sourdough starter");
        // Iterations 1 and 2 mean the page was reached by following links once and twice from the
        // engine's result.
        assertEquals(1, care.getIterationFoundAt());
        assertEquals(2, rye.getIterationFoundAt());
        assertTrue(rye.getRating() > 0);
        // Exactly three: the engine's page and the two pages reached through links.
        assertEquals(3, SearchRun.results().size());
    }

    @Test
    public void b_seedAddressesWithTheServicesOffAreCrawledAndRated() throws Exception {
        // This click toggles service access, off here, and the seed area is then found by its tool
        // tip.
        Gui.click(main, "Access Search Services");
        Gui.click(main, "Specify Seed Addresses");
        JTextArea seeds = Gui.all(main, JTextArea.class).stream().filter(t -> t.getToolTipText() != null
                && t.getToolTipText().contains("seed addresses")).findFirst().get();
        // The area may become enabled only after the clicks are handled, so the test waits before
        // typing into it.
        Gui.waitFor(() -> seeds.isEnabled());
        Gui.edt(() -> seeds.setText("http://www.star-watch.example/stars/index.html\n"));
        SearchRun.search("moon craters");
        assertNotNull(SearchRun.result("Choosing a first telescope"));
        assertNotNull(SearchRun.result("Watching the moon"));
        // The seed page itself is crawled from but not listed; only the two pages it links to are.
        assertNull(SearchRun.result("Star Watch"));
        assertEquals(2, SearchRun.results().size());
        // No result may be marked as culled from a search service, since none was used.
        for (AddressData ad : SearchRun.results()) assertFalse(ad.getCulledFromSS());
    }

    @Test
    public void c_aLinkWithTwoQueryParametersKeepsBoth() throws Exception {
        String link = "http://www.garden-notes.example/garden/list.html?sort=name&page=2";
        // The ampersand is escaped as an HTML entity, so the crawler must decode it to keep both
        // parameters.
        assertEquals(Collections.singletonList(link), linksOn("http://www.garden-notes.example/garden/index.html",
                "<html><body><a href=\"" + link.replace("&", "&amp;") + "\">list</a></body></html>"));
    }

    @Test
    public void d_aBlankBaseAddressLeavesLinksToThePageAddress() throws Exception {
        // An empty base href must not replace the page address when the relative link is resolved.
        assertEquals(Collections.singletonList("http://www.garden-notes.example/garden/roses.html"),
                linksOn("http://www.garden-notes.example/garden/index.html",
                        "<html><head><base href= ></head><body><a href=\"roses.html\">roses</a></body></html>"));
    }

    /** The addresses the crawler finds on a page with this address and content. */
    private static List<String> linksOn(String address, String html) throws Exception {
        AddressData page = new AddressData(address);
        page.setRawContent(html);
        List<String> found = new ArrayList<String>();
        for (Object o : new DefaultHTMLCrawler(1, 0).crawl(new ArrayList<AddressData>(Collections.singletonList(page)), false))
            found.add(((AddressData) o).getAddress());
        return found;
    }
}
