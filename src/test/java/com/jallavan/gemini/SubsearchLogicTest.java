/*
 * Builds three results by hand and runs SubsearchLogic.subsearch over a copy of them with a map of
 * options, then compares the list that remains with the expected results in their original order.
 * The option map holds "search_terms" and flags set to TRUE for the places to search and the other
 * filters. Each call reports progress as (done, total) pairs, which find collects in progress.
 * JUnit makes a new instance for each test, so every test starts with the same three results and
 * an empty progress list.
 */
package com.jallavan.gemini;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules of Find in Results, on results filled in as the crawler and evaluator fill them. */
public class SubsearchLogicTest {

    /** A result as loaded (page text), evaluated (title, primary terms) and crawled (source). */
    private static AddressData result(String url, String title, String html, boolean primary, boolean fromSS)
            throws Exception {
        // Fills in the same fields a loaded, evaluated and crawled result would have; only those
        // fields are read by the filter under test.
        AddressData ad = new AddressData(url);
        ad.setRawContent(html);
        ad.setTitle(title);
        ad.setContainsPrimaryKeywords(primary);
        ad.setCulledFromSS(fromSS);
        return ad;
    }

    private final AddressData owls, cats, news;
    private final List<AddressData> all = new ArrayList<>();
    /**
     * One {done, total} pair for each progress report made during the current test.
     */
    private final List<int[]> progress = new ArrayList<>();

    public SubsearchLogicTest() throws Exception {
        owls = result("http://127.0.0.1/birds/owl.html", "Night Owls",
                "<html><head><title>Night Owls</title></head><body><p>Owls hunt <b>mice</b> at night.</p></body></html>",
                true, true);
        // "owl" appears here only in the class attribute of body, so it is not visible page text.
        cats = result("http://127.0.0.1/pets/cat.html", "Cats at home",
                "<html><body class=\"owl\"><p>Cats sleep by day.</p></body></html>", false, false);
        // "MICE" in capitals checks that matching ignores case.
        news = result("http://127.0.0.1/news/today.html", "Today",
                "<html><body><p>Cats and MICE in the news.</p></body></html>", true, false);
        all.add(owls);
        all.add(cats);
        all.add(news);
    }

    private List<AddressData> find(String terms, String... keys) {
        Map<String, Object> p = new HashMap<>();
        // With null terms the key is left out, so only the flag filters apply.
        if (terms != null) p.put("search_terms", terms);
        for (String k : keys) p.put(k, Boolean.TRUE);
        // subsearch works on the list it is given, so each call gets a fresh copy and all stays
        // whole.
        List<AddressData> results = new ArrayList<>(all);
        SubsearchLogic.subsearch(results, p, (done, total) -> progress.add(new int[] {done, total}));
        return results;
    }

    @Test
    public void termsInTitles() {
        assertEquals(List.of(owls), find("owls", "page_titles"));
        // "CATS" still matches the title "Cats at home", as matching ignores case.
        assertEquals(List.of(cats), find("CATS", "page_titles"));
    }

    @Test
    public void termsInUrls() {
        // "pets" is only in the cats URL; with only titles ticked the same word matches nothing.
        assertEquals(List.of(cats), find("pets", "page_urls"));
        assertEquals(List.of(), find("pets", "page_titles"));
    }

    @Test
    public void termsInVisiblePageTextOnly() {
        assertEquals(List.of(owls, news), find("mice", "page_content"));
        // "owl" is in cats' markup only, "today" in a title and URL only
        assertEquals(List.of(owls), find("owl", "page_content"));
        assertEquals(List.of(), find("today", "page_content"));
    }

    @Test
    public void everyWordMustBeFoundInSomeTickedPlace() {
        // cats has "cats" in its title but "news" nowhere, so it drops out; news has "Cats" in its
        // text and "news" in its URL and stays.
        assertEquals(List.of(news), find("cats news", "page_titles", "page_urls", "page_content"));
        // "birds" comes from the owls URL and "mice" from its text; news holds "mice" but not
        // "birds".
        assertEquals(List.of(owls), find("birds mice", "page_urls", "page_content"));
    }

    @Test
    public void primaryTermsFilter() {
        // owls and news have the primary-terms flag set; cats does not.
        assertEquals(List.of(owls, news), find(null, "primary_terms"));
        // cats matches "cats" in its title but fails the primary filter; news passes both.
        assertEquals(List.of(news), find("cats", "primary_terms", "page_titles", "page_content"));
    }

    @Test
    public void searchServiceVersusCrawling() {
        Map<String, Object> p = new HashMap<>();
        // TRUE keeps only results taken from a search service (owls); FALSE keeps only crawled
        // ones (cats, news).
        p.put("found_searchservice", Boolean.TRUE);
        List<AddressData> viaSS = new ArrayList<>(all);
        SubsearchLogic.subsearch(viaSS, p, (d, t) -> { });
        p.put("found_searchservice", Boolean.FALSE);
        List<AddressData> crawled = new ArrayList<>(all);
        SubsearchLogic.subsearch(crawled, p, (d, t) -> { });
        assertEquals(List.of(owls), viaSS);
        assertEquals(List.of(cats, news), crawled);
    }

    @Test
    public void termsWithoutAPlaceAreIgnored() {
        // With no place ticked, "zebra" filters nothing and only the primary filter applies.
        assertEquals(List.of(owls, news), find("zebra", "primary_terms"));
    }

    @Test
    public void aWordNoResultHoldsLeavesNoneAndReportsProgress() {
        assertEquals(List.of(), find("zebra", "page_titles", "page_urls", "page_content"));
        // Three results give three reports, the last being 3 done of 3, even though none of them
        // matched.
        assertEquals(3, progress.size());
        assertEquals("[3, 3]", java.util.Arrays.toString(progress.get(2)));
    }
}
