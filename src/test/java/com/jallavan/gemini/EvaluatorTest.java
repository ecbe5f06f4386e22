/*
 * Checks the current evaluator from the preferences: a page holding the required primary keywords
 * gets a positive rating and a summary naming them, one without them gets -50, and regex keywords
 * written between slashes still rate. The last test checks that a summary built around keywords
 * repeats no text where keyword ranges overlap.
 */
package com.jallavan.gemini;

import static org.junit.Assert.*;

import com.jallavan.gemini.evaluation.AbstractEvaluator;
import com.jallavan.gemini.evaluation.Evaluator;

import java.util.Arrays;

import org.junit.Test;

public class EvaluatorTest {

    private static AddressData page(String url, String title, String text) throws Exception {
        AddressData ad = new AddressData(url);
        ad.setTitle(title);
        ad.setRawContent("<html><head><title>" + title + "</title></head><body>" + text + "</body></html>");
        return ad;
    }

    @Test
    public void currentEvaluatorRatesPagesAgainstTheQuery() throws Exception {
        RawQueryProperties props = new RawQueryProperties();
        props.setPrimaryKeywords("solar panel");
        props.setRequirePrimaryKeywords(true);
        Evaluator ev = GPreferences.getCurrentEvaluator();
        // The query must be accepted before any page is evaluated against it.
        assertTrue(ev.newQuery(props.getQuery()));

        AddressData good = page("http://www.pages.example/energy.html", "Energy",
                "A solar panel turns sunlight into power. Every solar panel needs light.");
        Analysis a = ev.evaluate(good, new SearchState());
        assertTrue(a.getRating() > 0);
        assertTrue(a.getSummary(), a.getSummary().toLowerCase().contains("solar"));

        AddressData off = page("http://www.pages.example/cooking.html", "Cooking",
                "Bread needs flour, water and an oven.");
        // With the primary keywords required, a page that lacks them is rated -50.
        assertEquals(-50, ev.evaluate(off, new SearchState()).getRating());
    }

    private static Analysis rate(String primary, String text) throws Exception {
        RawQueryProperties props = new RawQueryProperties();
        props.setPrimaryKeywords(primary);
        props.setRequirePrimaryKeywords(true);
        Evaluator ev = GPreferences.getCurrentEvaluator();
        assertTrue(ev.newQuery(props.getQuery()));
        return ev.evaluate(page("http://www.pages.example/roses.html", "Roses", text), new SearchState());
    }

    @Test
    public void upperCaseRegexEscapesKeepTheirMeaning() throws Exception {
        // \S is a non-space: "rose" followed by a letter
        assertTrue(rate("/rose\\S/", "Climbing roses flower in June.").getRating() > 0);
    }

    @Test(timeout = 20000)
    public void aRegexThatCanMatchNothingStillGetsRated() throws Exception {
        // \d* matches the empty string at every position; the timeout fails the test if the rating
        // never finishes.
        assertTrue(rate("roses /\\d*/", "Climbing roses flower in 2024.").getRating() > 0);
    }

    @Test
    public void aSummaryRangeInsideAnotherIsNotRepeated() {
        String summary = AbstractEvaluator.generateDefaultSummary(
                "one two three four apple five six pear seven banana eight nine ten eleven twelve",
                Arrays.asList("apple", "banana", "pear"));
        // apple, pear and banana lie close together, so their ranges overlap and "six" falls
        // inside them; it must appear once, and the summary is passed as the failure message.
        assertEquals(summary, summary.indexOf("six"), summary.lastIndexOf("six"));
    }
}
