package com.jallavan.gemini;

import com.jallavan.util.ProgressListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Searches again within a list of results (Find in Results). The parameter map is the one
 * SubsearchDialog builds: "search_terms" is looked for in the places present ("page_content",
 * "page_titles", "page_urls"); each filter present ("primary_terms", "preferred_terms",
 * "content_types", "regex_terms", "found_searchservice") must hold as well.
 */
public class SubsearchLogic {

    /**
     * Removes from results every AddressData that does not match params. Each word of the search
     * terms must occur, case ignored, in one of the places searched; the page content searched is
     * the visible text of the cached page. Reports progress once per result.
     */
    public static void subsearch(List results, Map params, ProgressListener pl) {
        boolean content = params.containsKey("page_content");
        boolean titles = params.containsKey("page_titles");
        boolean urls = params.containsKey("page_urls");
        // Stays empty when no terms are given or no place is chosen; then only the filters decide.
        String[] words = new String[0];
        String s = (String) params.get("search_terms");
        if (s != null && (content || titles || urls)) {
            // Split on whitespace only, so a quoted phrase still matches word by word.
            StringTokenizer st = new StringTokenizer(s);
            words = new String[st.countTokens()];
            for (int i = 0; i < words.length; i++) {
                words[i] = st.nextToken();
            }
        }
        // Null leaves this filter off; true keeps results whose getCulledFromSS is true, false
        // keeps the others.
        Boolean fromSS = (Boolean) params.get("found_searchservice");

        int total = results.size();
        int done = 0;
        Iterator iter = results.iterator();
        while (iter.hasNext()) {
            AddressData ad = (AddressData) iter.next();
            boolean keep = (!params.containsKey("primary_terms") || ad.containsPrimaryTerms()) &&
                    (!params.containsKey("preferred_terms") || ad.containsPreferredTerms()) &&
                    (!params.containsKey("content_types") || ad.containsRequestedContentTypes()) &&
                    (!params.containsKey("regex_terms") || ad.containsRegularExpression()) &&
                    (fromSS == null || fromSS.booleanValue() == ad.getCulledFromSS());
            if (keep && words.length > 0) {
                // Built once per result, and only when page content is searched.
                String text = content ? AddressUtils.generateStringTokenList(ad, true).dump(true) : null;
                // Stops at the first word found in none of the chosen places.
                for (int i = 0; keep && i < words.length; i++) {
                    keep = (titles && AddressUtils.indexOfIgnoreCase(ad.getTitle(), words[i], 0) > -1) ||
                            (urls && AddressUtils.indexOfIgnoreCase(ad.getAddress(), words[i], 0) > -1) ||
                            (content && AddressUtils.indexOfIgnoreCase(text, words[i], 0) > -1);
                }
            }
            if (!keep) {
                // Removed through the iterator, so results must support remove.
                iter.remove();
            }
            // Removed results count as done too, so the last call reports total of total.
            pl.progressChanged(++done, total);
        }
    }
}
