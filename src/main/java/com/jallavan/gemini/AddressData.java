/*
 * Holds one URL with its rating, keyword flags, title, summary, content types, frames, and cached
 * raw and visible text. Package code fills it in through protected setters, and public getters
 * expose the results. loadMe fetches content through a DefaultActiveAddress, then rebuilds the
 * visible text from the page and its frames. evaluationFinished, crawlingFinished and paged later
 * drop that cached text. Equality and hashing use only the normalized address, while ordering uses
 * only the rating.
 */
package com.jallavan.gemini;

import com.jallavan.util.StringTokenList;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>AddressData</code> represents an individual URL and its content, if
 * they've been loaded.
 *
 *
 */
public class AddressData implements Comparable, Serializable {

    /**
     * Set as the initial title and kept whenever setTitle is given null.
     */
    public static final String DEFAULT_TITLE = "No Title Available...";

    /**
     * guessVisibility matches these against the host by substring, so a short entry such as "av"
     * also matches any host that merely contains those letters.
     */
    private static final String[] blacklist = new String[]{"google",
            "aol", "overture", "ask", "looksmart",
            "directhit", "lycos", "excite", "wisenut",
            "ask", "askjeeves", "alltheweb",
            "northernlight", "msn", "hotbot", "yahoo",
            "dmoz", "mamma", "altavista", "sprinks", "about",
            "infospace", "netscape", "teoma", "ixquick",
            "profusion", "av", "search", "thestandard",
            "washingtonpost"};

    /**
     * Set only through setAddress, so once set it has been checked by the URL constructor and has
     * a '/' somewhere after the "://" prefix. It stays null if the protected no-arg constructor is
     * used without setAddress.
     */
    private String rootAddress;

    private int rating;
    private boolean shouldDisplay;
    private boolean containsPrimaryKeys;
    private boolean containsPreferredKeys;
    private boolean containsRequestedContentTypes;
    private boolean containsRegEx;
    private String cullSource;
    /**
     * Starts as true in initialize, unlike the other flags.
     */
    private boolean culledFromSS;
    /**
     * Rebuilt by loadMe and set back to null by evaluationFinished and crawlingFinished.
     */
    private StringTokenList visibleContent;
    private String title;
    private String summary;
    private int iterationFoundAt;
    private ArrayList contentTypes;
    /**
     * Cached raw page text. Null or empty makes getRawContentNoVM read the shared content store
     * instead.
     */
    private String sourceText;
    /**
     * 0 is the unset default; -1 marks a value rejected by setDateModified.
     */
    private long dateModified;
    private int rawContentLength;
    /**
     * Never null, because initialize sets an empty array and setFrames ignores null. getFrames and
     * toString read its length without checking.
     */
    private AddressData[] frames;
    private boolean startingPoint;
    private boolean searchService;
    private boolean crawled;

    /**
     * Loads with no extra request headers.
     */
    public boolean loadMe() {
        return loadMe(new HttpHeader[0]);
    }

    /** Loads address content and metadata into this AddressData.
     *
     */
    public boolean loadMe(HttpHeader[] h) {
        // setAddressData binds the loader to this object before it loads.
        DefaultActiveAddress da = new DefaultActiveAddress(0, 200000);
        da.setAddressData(this);
        da.addRequestHeaders(h);
        boolean val = da.loadMe(true);
        // Visible content is regenerated whatever the load returned: the raw text of this page and
        // of each frame, with HTML entities decoded and tags stripped.
        setVisibleContent(AddressUtils.generateStringTokenList(this, true));
        return val;
    }

    /**
     * Same cleanup as crawlingFinished, except that the frame array is kept and null entries in it
     * are skipped.
     */
    protected void evaluationFinished() {
        // drops visible text and source text, also for all frames
        sourceText = null;
        visibleContent = null;
        if (frames != null) {
            int size = frames.length;
            for (int i = 0; i < size; i++) {
                if (frames[i] != null) {
                    frames[i].evaluationFinished();
                }
            }
        }
    }

    /**
     * For example, a URL containing "search" whose host contains "yahoo" returns false. A URL with
     * none of the five trigger words returns true without the host being looked at.
     */
    static boolean guessVisibility(String url, URL urlObj) {
        if (url.indexOf("search") > -1 || url.indexOf("query") > -1 ||
                url.indexOf("result") > -1 ||
                url.indexOf("hotbot") > -1 || url.indexOf("ask") > -1) {
            // Reached only when the full URL string contains a trigger word. Any blacklist
            // fragment found in the host then hides the address.
            String l = urlObj.getHost();
            int size = blacklist.length;
            for (int i = 0; i < size; i++) {
                if (l.indexOf(blacklist[i]) > -1) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Drops only the raw text. The next getRawContent call reads it back from the content store.
     */
    public void paged() {
        sourceText = null;
    }

    /**
     * Unlike evaluationFinished, this ends by replacing the frames with an empty array, so frame
     * data cannot be reached again.
     */
    protected void crawlingFinished() {
        // drops visible text and source text, also for all frames
        sourceText = null;
        visibleContent = null;
        if (frames != null) {
            int size = frames.length;
            for (int i = 0; i < size; i++) {
                frames[i].crawlingFinished();
            }
        }
        frames = new AddressData[0];
    }

    /**
     * Sorts higher ratings first; equal ratings compare as 0, so this ordering disagrees with
     * equals, which compares addresses.
     */
    public int compareTo(Object other) {
        // Any object that is not an AddressData compares as -1.
        if (!(other instanceof AddressData)) {
            return -1;
        }
        AddressData tempAddress = (AddressData) other;
        if (rating > tempAddress.rating) {
            return -1;
        } else if (rating == tempAddress.rating) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Joins the type names with ", " and cuts the trailing separator, so types named A and B give
     * "A, B".
     */
    public String contentTypesToString() {
        int size = contentTypes.size();
        if (size == 0) {
            return "None";
        }
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < contentTypes.size(); i++) {
            ContentTypeSpec cts = (ContentTypeSpec) contentTypes.get(i);
            s.append(cts.getName());
            s.append(", ");
        }
        return s.substring(0, s.length() - 2);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AddressData)) {
            return false;
        }
        // Only the normalized address counts. An address given with no path and the same address
        // given with a trailing '/' compare equal, because setAddress appends that slash.
        return rootAddress.equals(((AddressData) obj).getAddress());
    }

    /**
     * Hashes the same address that equals compares, so the two stay consistent.
     */
    public int hashCode() {
        return getAddress().hashCode();
    }

    public String getAddress() {
        return rootAddress;
    }

    /**
     * Returns null instead of throwing when the address cannot be parsed. The stack trace is
     * printed only in debug mode.
     */
    protected URL getURLObj() {
        try {
            return new URL(rootAddress);
        } catch (MalformedURLException e) {
            if (com.jallavan.Runtime.DEBUG) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public int getRating() {
        return rating;
    }

    public boolean containsPrimaryTerms() {
        return containsPrimaryKeys;
    }

    public boolean containsPreferredTerms() {
        return containsPreferredKeys;
    }

    public boolean containsRegularExpression() {
        return containsRegEx;
    }

    public boolean displayToUser() {
        return shouldDisplay;
    }

    public int getContentLength() {
        return rawContentLength;
    }

    public List getContentTypeList() {
        return contentTypes;
    }

    /**
     * Prefers the cached text. Otherwise it decodes the bytes stored under this address with the
     * platform default charset. It returns "" rather than null when nothing is stored, and it
     * never caches.
     */
    public String getRawContentNoVM() {
        if (sourceText != null && sourceText.length() != 0) return sourceText;
        byte[] b = GeminiRuntime.CONTENT_VM.get(getAddress());
        String s = b == null ? null : new String(b);
        if (s != null) {
            return s;
        } else {
            return "";
        }
    }

    /**
     * Caches whatever the lookup returns. A cached "" counts as missing, so the next call looks in
     * the store again.
     */
    public String getRawContent() {
        sourceText = getRawContentNoVM();
        return sourceText;
    }

    public String getCullSource() {
        return cullSource;
    }

    public boolean getCulledFromSS() {
        return culledFromSS;
    }

    public long getDateModified() {
        return dateModified;
    }

    protected boolean wasCrawled() {
        return crawled;
    }

    /**
     * Null before loadMe runs and after either of the finished methods.
     */
    public StringTokenList getVisibleContent() {
        return visibleContent;
    }

    protected void setContainsRequestedContentTypes(boolean b) {
        containsRequestedContentTypes = b;
    }

    public final boolean containsRequestedContentTypes() {
        return containsRequestedContentTypes;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getIterationFoundAt() {
        return iterationFoundAt;
    }

    /**
     * Shallow copy. Callers may change the returned array, but its AddressData elements are shared
     * with this object.
     */
    public AddressData[] getFrames() {
        AddressData[] arr = new AddressData[frames.length];
        int size = arr.length;
        for (int i = 0; i < size; i++) {
            arr[i] = frames[i];
        }
        return arr;
    }

    public boolean isStartingPoint() {
        return startingPoint;
    }


    public boolean isSearchService() {
        return searchService;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("AddressData object: '");
        sb.append(rootAddress);
        sb.append("'\n    ");
        sb.append("Rating: ");
        sb.append(rating);
        sb.append("\n    ");
        sb.append("Contains primary terms: ");
        sb.append(containsPrimaryKeys);
        sb.append("\n    ");
        sb.append("Contains preferred terms: ");
        sb.append(containsPreferredKeys);
        sb.append("\n    ");
        sb.append("Contains regular expression(s): ");
        sb.append(containsRegEx);
        sb.append("\n    ");
        sb.append("Found by accessing (cullsource): ");
        sb.append(cullSource);
        sb.append("\n    ");
        sb.append("Culled from search service: ");
        sb.append(culledFromSS);
        sb.append("\n    ");
        sb.append("Visible content available: ");
        sb.append(visibleContent != null);
        sb.append("\n    ");
        sb.append("Should display to user: ");
        sb.append(shouldDisplay);
        sb.append("\n    ");
        sb.append("Title: ");
        sb.append(title);
        sb.append("\n    ");
        sb.append("First 30 chars of summary: ");
        // Shows at most the first 29 characters of the summary.
        if (summary.length() > 29) {
            sb.append(summary.substring(0, 29));
        } else {
            sb.append(summary);
        }
        sb.append("\n    ");
        sb.append("Iteration found at: ");
        sb.append(iterationFoundAt);
        sb.append("\n    ");
        sb.append("Available content types: ");
        sb.append(contentTypesToString());
        sb.append("\n    ");
        sb.append("Contains content types requested in query: ");
        sb.append(containsRequestedContentTypes());
        sb.append("\n    ");
        sb.append("Date modified: ");
        sb.append(dateModified);
        sb.append("\n    ");
        sb.append("Raw content length: ");
        sb.append(rawContentLength);
        sb.append("\n    ");
        sb.append("Number of frames: ");
        sb.append(frames.length);
        sb.append("\n    ");
        sb.append("URL provided by user as seed: ");
        sb.append(startingPoint);
        sb.append("\n    ");
        sb.append("Has been crawled: ");
        sb.append(crawled);

        sb.append("\n-------- END ----------");
        return sb.toString();
    }

    protected void setAddress(String address) throws MalformedURLException {
        // Built only so that malformed input throws before any field is changed.
        new URL(address); // make sure it's well-formed
        // look for a path separator after the "scheme://" prefix
        if (address.indexOf("/", address.indexOf("://") + 3) == -1) {
            rootAddress = new StringBuffer().append(address).append('/').toString();
        } else {
            rootAddress = address;
        }
    }

    /**
     * Resolves spec against address, so a relative link becomes absolute before it is normalized.
     */
    protected void setAddress(URL address, String spec) throws MalformedURLException {
        setAddress(new URL(address, spec).toExternalForm());
    }

    protected void setRating(int r) {
        rating = r;
    }

    protected void setContainsPrimaryKeywords(boolean b) {
        containsPrimaryKeys = b;
    }

    protected void setContainsPreferredKeywords(boolean b) {
        containsPreferredKeys = b;
    }

    protected void setContainsRegularExpression(boolean b) {
        containsRegEx = b;
    }

    protected void setCullSource(String s) {
        cullSource = s;
    }

    protected void setCulledFromSS(boolean b) {
        culledFromSS = b;
    }

    protected void setDisplayToUser(boolean b) {
        shouldDisplay = b;
    }

    protected void setDateModified(long d) {
        // Values below 10000 milliseconds are stored as -1. For example, 0 becomes -1, while any
        // ordinary epoch timestamp is kept.
        if (d < 10000) {
            dateModified = -1;
        } else {
            dateModified = d;
        }
    }

    protected void setCrawled() {
        crawled = true;
    }

    protected void setVisibleContent(StringTokenList stl) {
        visibleContent = stl;
    }

    protected void setTitle(String s) {
        // Null is ignored, so the previous title, initially DEFAULT_TITLE, stays.
        if (s == null) return;
        title = s;
    }

    protected void setSummary(String s) {
        summary = s;
    }

    protected void setIterationFoundAt(int i) {
        iterationFoundAt = i;
    }

    protected void setSearchService(boolean b) {
        searchService = b;
    }

    public void addContentType(ContentTypeSpec c) {
        contentTypes.add(c);
    }

    protected void setRawContent(String s) {
        // Empty text is stored as null, so getRawContentNoVM falls back to the content store.
        if (s == null || s.equals("")) {
            sourceText = null;
        } else {
            sourceText = s;
        }
    }

    protected void setContentLength(int kb) {
        rawContentLength = kb;
    }

    /**
     * Null is ignored, which keeps frames non-null.
     */
    protected void setFrames(AddressData[] frames) {
        if (frames != null) {
            this.frames = frames;
        }
    }

    /**
     * Flags this address as a starting point (a seed provided by the user).
     * Starting points are not displayed to the user.
     */
    protected void setStartingPoint(boolean b) {
        this.startingPoint = b;
        // Passing false leaves display off if an earlier call turned it off.
        if (b == true) {
            setDisplayToUser(false);
        }
    }

    /**
     * Every constructor runs this first, so each instance starts from these defaults.
     */
    private final void initialize() {
        rating = 0;
        shouldDisplay = true;
        containsPrimaryKeys = false;
        containsPreferredKeys = false;
        containsRequestedContentTypes = false;
        containsRegEx = false;
        cullSource = "";
        culledFromSS = true;
        visibleContent = null;
        title = DEFAULT_TITLE;
        summary = "No Summary Available";
        iterationFoundAt = 0;
        contentTypes = new ArrayList();
        dateModified = 0;
        rawContentLength = 0;
        // An empty array, not null, so frame loops and toString work before setFrames is called.
        frames = new AddressData[0];
        startingPoint = false;
        searchService = false;
        crawled = false;
    }

    /**
     * Leaves the address null until setAddress is called.
     */
    protected AddressData() {
        initialize();
    }

    public AddressData(String address) throws MalformedURLException {
        initialize();
        setAddress(address);
    }

    /**
     * Resolves spec against context, for example a relative link against the page it appeared on.
     */
    AddressData(URL context, String spec) throws MalformedURLException {
        this(new URL(context, spec).toExternalForm());
    }

}
