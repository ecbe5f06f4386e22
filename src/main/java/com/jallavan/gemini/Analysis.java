/*
 * Immutable result of rating a page: a rating, a summary, an optional title and three keyword
 * flags, read by package code through package-private getters. Every constructor delegates to the
 * six-argument one, which replaces short titles and summaries.
 */
package com.jallavan.gemini;

public class Analysis {

    private final int rat;
    private final String summ;
    private final String title;

    private final boolean containsPrimaryKeys;
    private final boolean containsPreferredKeys;
    private final boolean containsRegEx;

    int getRating() {
        return rat;
    }


    /**
     * Null when the constructor received no usable title.
     */
    String getTitle() {
        return title;
    }


    String getSummary() {
        return summ;
    }


    boolean containsPrimaryKeywords() {
        return containsPrimaryKeys;
    }


    boolean containsPreferredKeywords() {
        return containsPreferredKeys;
    }


    boolean containsRegularExpression() {
        return containsRegEx;
    }


    /**
     * The title is left out of this text.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Analysis: ");
        sb.append("\n    rating: ");
        sb.append(rat);
        sb.append("\n    summary: ");
        sb.append(summ);
        sb.append("\n    contains primaries: ");
        sb.append(containsPrimaryKeys);
        sb.append("\n    contains preferred: ");
        sb.append(containsPreferredKeys);
        sb.append("\n    contains regex's: ");
        sb.append(containsRegEx);
        return sb.toString();

    }


    public Analysis(int rating, String summary,
                    boolean containsPrimaries,
                    boolean containsPreferred,
                    boolean containsRegEx) {
        this(rating, summary, null, containsPrimaries,
             containsPreferred, containsRegEx);

    }


    public Analysis(int rating,
                    String summary,
                    String title,
                    boolean containsPrimaries,
                    boolean containsPreferred,
                    boolean containsRegEx) {
        rat = rating;
        // Titles of 0 to 2 characters, or null, are stored as null. For example, "Hi" becomes null
        // but "Hey" is kept.
        if (title != null && title.length() > 2) {
            this.title = title;
        } else {
            this.title = null;
        }
        // Summaries that are null or under 3 characters become the placeholder "No summary
        // available...".
        if (summary == null || summary.length() < 3) {
            summ = "No summary available...";
        } else {
            summ = summary;
        }

        this.containsPrimaryKeys = containsPrimaries;
        this.containsPreferredKeys = containsPreferred;
        this.containsRegEx = containsRegEx;
    }


    public Analysis(int rating, String summary) {
        // The shorter constructors assume primary keywords are present and the other two flags are
        // absent.
        this(rating, summary, null, true, false, false);
    }


    public Analysis(int rating, String summary, String title) {
        this(rating, summary, title, true, false, false);
    }

}
