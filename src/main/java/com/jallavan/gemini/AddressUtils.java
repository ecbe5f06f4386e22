/*
 * Static helpers around AddressData: building AddressData lists from strings, case-insensitive
 * search and replace, extracting a domain or a base href, turning HTML into tokens of visible
 * text, and counting displayable addresses. The AddressData variant of generateStringTokenList
 * gathers raw text from a page and its frames and keeps each from its body tag on. It then hands
 * the joined text to the String variant, which optionally decodes entities and strips tags.
 * AddressData.loadMe uses this path to fill its visible content.
 */
package com.jallavan.gemini;

import com.jallavan.util.DefaultStringTokenList;
import com.jallavan.util.StringTokenList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class AddressUtils {


    /** Generates a List of AddressData objects from a List of Strings.
     *
     */
    public static List createAddressDatas(List links, boolean removeDups)
            throws IllegalArgumentException {
        if (links == null) {
            throw new IllegalArgumentException("Cannot create AddressData " +
                                               "objects from null string array.");
        }
        // An empty input is returned as the same list object, not a copy.
        if (links.size() == 0) {
            return links;
        }
        ArrayList ll = new ArrayList(links.size());
        Iterator iter;
        if (removeDups) {
            // Deduplicating through a HashSet loses the input order.
            iter = new HashSet(links).iterator();
        } else {
            iter = links.iterator();
        }
        while (iter.hasNext()) {
            try {
                // Elements must be Strings. Malformed URLs are skipped silently, so the result can
                // be shorter than the input.
                ll.add(new AddressData((String) iter.next()));
            } catch (MalformedURLException e) {
                if (com.jallavan.Runtime.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        ll.trimToSize();
        return ll;
    }


    public static List createAddressDatas(String[] links, boolean removeDups)
            throws IllegalArgumentException {
        return createAddressDatas(Arrays.asList(links), removeDups);
    }


    /**
     * Case-insensitive replace of every occurrence. For example, replace("aXbx", "x", "yy") gives
     * "ayybyy": the first match is at 1, and the search then resumes at 3, past the inserted text.
     * Resuming there stops a newS that contains oldS from matching again.
     */
    public static String replace(String s, String oldS, String newS) {
        if (s == null) {
            return null;
        }
        if (newS == null || oldS == null || oldS.length() == 0) {
            return s;
        }
        if (s.length() == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer(s);
        int placeholderStart = indexOfIgnoreCase(s, oldS, 0);
        int newSLength = newS.length();
        while (placeholderStart > -1) {
            sb = sb.replace(placeholderStart, oldS.length() + placeholderStart, newS);
            // search the updated buffer, since replacing shifts the indices
            placeholderStart = indexOfIgnoreCase(sb.toString(), oldS,
                                                 placeholderStart + newSLength);
        }
        return sb.toString();
    }


    public static int indexOfIgnoreCase(String source, char item, int start) {
        return indexOfIgnoreCase(source, new Character(item).toString(), start);
    }


    public static int indexOfIgnoreCase(String source, String item, int start) {
        // A start at or past the end returns -1 instead of throwing.
        if (source == null || item == null || start >= source.length()) {
            return -1;
        }
        int lim = source.length();
        int ilength = item.length();
        for (int i = start; i < lim; i++) {
            // regionMatches returns false when item would run past the end of source, so the scan
            // never overruns.
            if (source.regionMatches(true, i, item, 0, ilength)) {
                return i;
            }
        }
        return -1;
    }


    /** Get the domain of this address.
     *
     * @return the second level domain at minimum or all of the host if it
     * cannot be resolved to something smaller.
     */
    public static String getDomain(String h) {
        StringTokenizer st = new StringTokenizer(h, ".");
        int s = st.countTokens();
        if (s <= 2) {
            return h;
        }
        String[] d = new String[s];
        int size = d.length;
        for (int i = 0; i < size; i++) {
            d[i] = st.nextToken();
        }
        return new StringBuffer().append(d[s - 2]).append('.').append(d[s - 1]).toString();
    }

    /**
     * Returns the href of a base tag that appears before the body tag, or defaultURL if the page
     * has no body tag or any step fails. Offsets are found in a lowercased copy and applied to the
     * original html, so the value keeps its case.
     */
    public static String getBaseURL(String html, String defaultURL) {
        String h = html.toLowerCase();
        int bodyStart = h.indexOf("<body");
        if (bodyStart < 0) {
            bodyStart = h.indexOf("< body");
        }
        if (bodyStart < 0) {
            return defaultURL;
        }

        int baseStart = h.indexOf("<base");
        if (baseStart < 0) {
            baseStart = h.indexOf("< base");
        }
        if (baseStart < 0 || baseStart > bodyStart) {
            return defaultURL;
        }
        int baseEnd = h.indexOf(">", baseStart);
        if (baseEnd < 0 || baseEnd > bodyStart) {
            return defaultURL;
        }
        int href = h.indexOf("href", baseStart);
        if (href < 0 || href > baseEnd) {
            return defaultURL;
        }
        int equals = h.indexOf("=", href);
        if (equals < 0 || equals > baseEnd) {
            return defaultURL;
        }
        // The search starts two past '=' so that a single space right after '=' does not end the
        // value. If no space falls before '>', the value runs to '>'.
        int postSpace = h.indexOf(" ", equals + 2);
        if (postSpace < 0 || postSpace > baseEnd) {
            postSpace = baseEnd;
        }
        String preStrip = html.substring(equals + 1, postSpace).trim();
        // A blank value or a lone quote is no address.
        if (preStrip.length() < 2) {
            return defaultURL;
        }
        char check = preStrip.charAt(0);
        // Strips one surrounding quote at each end independently, so an unbalanced quote is also
        // removed.
        if (check == '\"' || check == '\'') {
            preStrip = preStrip.substring(1, preStrip.length());
        }
        check = preStrip.charAt(preStrip.length() - 1);
        if (check == '\"' || check == '\'') {
            preStrip = preStrip.substring(0, preStrip.length() - 1);
        }

        try {
            // Built only to reject malformed values, which fall back to defaultURL.
            new URL(preStrip); // check out well-formedness.
        } catch (MalformedURLException e) {
            return defaultURL;
        }
        return preStrip;
    }


    /**
     * Tokens are the runs of text between tags, not single words. For example, "<p>Hi there</p>"
     * yields one token, "Hi there". Text from '<' to the next '>' is dropped, and so is a stray
     * '>' outside a tag. Entity decoding runs before tag stripping.
     */
    public static StringTokenList generateStringTokenList(String rawHTML, boolean stripHTMLEntities) {

        String concatText = rawHTML;
        if (stripHTMLEntities) {
            concatText = StripHTMLEntities.decode(concatText);
        }

        char[] sourceCharArray = concatText.toCharArray();
        int charArrayLength = sourceCharArray.length;

        // Initial capacity is a guess of one token per 50 characters.
        StringTokenList wordList = new DefaultStringTokenList(charArrayLength / 50);
        boolean inTag = false;
        // Counted but never read. Any '>' ends tag mode, whatever the nesting.
        int tagLevel = 0; // can have nested tags
        StringBuffer currentWord = new StringBuffer();

        for (int i = 0; i < charArrayLength; i++) {
            char currentChar = sourceCharArray[i];
            if (currentChar == '<') {
                inTag = true;
                tagLevel++;
                if (currentWord.length() > 0) {
                    wordList.add(currentWord.toString());
                    // Clears the buffer so it can be reused for the next run of text.
                    currentWord.replace(0, currentWord.length(), "");
                }
            } else {
                if (currentChar == '>') {
                    tagLevel--;
                    inTag = false;
                } else if (!inTag) {
                    currentWord.append(currentChar);
                }
            }
        }
        // Keeps the text that follows the last tag.
        if (currentWord.length() > 0) {
            wordList.add(currentWord.toString());
        }
        wordList.trim();
        return wordList;
    }


    /** Returns a StringTokenList representing all non-HTML visible content
     * of the given page, including the content of its frames.
     *
     */
    public static StringTokenList generateStringTokenList(AddressData a, boolean stripHTMLEntities) {

        StringBuffer temp = new StringBuffer();
        String[] sourceTexts = new String[1];
        AddressData[] frames = a.getFrames();
        int framesSize = frames.length;
        // The array grows only when frames exist. Slot 0 always holds the page and the frames
        // follow in order.
        if (framesSize > 0) {
            sourceTexts = new String[framesSize + 1];
        }
        sourceTexts[0] = a.getRawContentNoVM();
        for (int i = 0; i < framesSize; i++) {
            sourceTexts[i + 1] = frames[i].getRawContentNoVM();
        }

        int size = sourceTexts.length;
        for (int i = 0; i < size; i++) {
            // Pages with no content are skipped without adding a token.
            if (sourceTexts[i] == null || sourceTexts[i].length() == 0) {
                continue;
            }
            // only take everything from the <BODY tag on, if there is one
            int startBody = indexOfIgnoreCase(sourceTexts[i], "<body", 0);
            if (startBody > -1) {
                // The kept text starts with the body tag itself, so the tokenizer drops the tag
                // and each source's text stays separate from the previous one.
                temp.append(sourceTexts[i].substring(startBody, sourceTexts[i].length()));
            } else {
                temp.append(sourceTexts[i]);
            }
        }
        return generateStringTokenList(temp.toString(), stripHTMLEntities);
    }


    /**
     * returns an int representing how many AddressData objects in the given
     * list should be displayed to users.
     */
    public static int countVisibleAddresses(List l) {
        // Each element must be an AddressData, or the cast throws.
        Iterator iter = l.iterator();
        int c = 0;
        while (iter.hasNext()) {
            if (((AddressData) iter.next()).displayToUser()) {
                c++;
            }
        }
        return c;
    }


    /** Creates an <code>AddressData</code> object that stores the given
     * info. A common use of this method is for creating testing
     * <code>AddressData</code> objects. 
     *
     * @param url should be fully qualified
     * @param dModified date modified
     */
    public static final AddressData createTestAddress(String url,
                                                      int rating,
                                                      String title,
                                                      Date dModified,
                                                      int sizeInKB)
            throws MalformedURLException {
        // Throws before any setter runs if url is malformed. A null title keeps the default, and
        // dates under 10000 ms become -1 through setDateModified.
        AddressData ad = new AddressData(url);
        ad.setRating(rating);
        ad.setTitle(title);
        ad.setDateModified(dModified.getTime());
        ad.setContentLength(sizeInKB);
        return ad;
    }


}
