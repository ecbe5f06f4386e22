package com.jallavan.gemini.evaluation;

import com.jallavan.gemini.AddressUtils;
import com.jallavan.util.StringTokenList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base evaluator with default settings, input verification and summary
 * generation.
 */
public abstract class AbstractEvaluator implements Evaluator {
    
    /**
     * a test method.
     */
    public static void main(String[] args) {
        
        // Test that we're getting SOME summary text here
        String m = "hello there mac macworld jet ramjet";
        // main's sample text contains "mac" at index 12 and again inside "macworld", so it
        // exercises both the first-occurrence pass and the repeat pass.
        List keywords = new LinkedList();
        keywords.add("mac");
        System.out.println(generateDefaultSummary(m,keywords));
        
    }

    
    /*
     * (non-Javadoc)
     *
     * @see com.jallavan.gemini.evaluation.Evaluator#allowDuplicateRatings()
     */
    public boolean allowDuplicateRatings() {
        return true;
    }

    
    /*
     * (non-Javadoc)
     *
     * @see com.jallavan.gemini.evaluation.Evaluator#getMinimumAcceptableRating()
     */
    public int getMinimumAcceptableRating() {
        return 1;
    }

    
    /*
     * (non-Javadoc)
     *
     * @see com.jallavan.gemini.evaluation.Evaluator#autoGenerateVisibleContent()
     */
    public boolean autoGenerateVisibleContent() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.jallavan.gemini.evaluation.Evaluator#getLabelForFirstInputArea()
     */
    public String getLabelForFirstInputArea() {
        return "Primary Terms";
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.jallavan.gemini.evaluation.Evaluator#getLabelForSecondInputArea()
     */
    public String getLabelForSecondInputArea() {
        return "Preferred Terms";
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.jallavan.gemini.evaluation.Evaluator#verifyInputOne(java.lang.String)
     */
    public InputVerification verifyInputOne(String queryString) {
        return this.verifyInputString(queryString);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.jallavan.gemini.evaluation.Evaluator#verifyInputTwo(java.lang.String)
     */
    public InputVerification verifyInputTwo(String queryString) {
        return this.verifyInputString(queryString);
    }

    /**
     * parses the string, if it throws an exception then its invalid!
     *
     * @param qString
     * @return the verification result, with a suggestion when invalid
     */
    private final InputVerification verifyInputString(String qString) {
        try {
            // The parse tree is built only to see whether parsing throws. The tree itself is
            // discarded.
            ParseTree.createParseTree(qString);
            return new InputVerification(true, null);
        } catch (ParseException e) {
            // The parser's suggestion is passed back so the caller can show a correction.
            return new InputVerification(false, e.getSuggestion());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.jallavan.gemini.evaluation.Evaluator#configure()
     */
    public boolean configure() {
        return false;
    }

    /**
     * overloaded method
     */
    public static String generateDefaultSummary(StringTokenList stl,
            List keywords) {
        // Token-list input gets a 300 character budget, while plain strings get 350.
        return generateDefaultSummary(stl.dump(), keywords, 4, "<B>", "</B>",
                300);
    }

    public static String generateDefaultSummary(String content, List keywords) {
        return generateDefaultSummary(content, keywords, 4, "<B>", "</B>", 350);
    }


    /**
     * overloaded method
     */
    public static String generateDefaultSummary(StringTokenList stl,
            List keywords, int contextWords, String startTag, String endTag,
            int maxSummarySize) {
        return generateDefaultSummary(stl.dump(), keywords, contextWords,
                startTag, endTag, maxSummarySize);
    }

    /**
     * generates and highlights the query words
     *
     * @param origContent
     * @param keywords
     * @param contextWords
     * @param startTag
     * @param endTag
     * @param maxSummarySize
     * @return
     */
    public static String generateDefaultSummary(String origContent,
            List keywords, int contextWords, String startTag, String endTag,
            int maxSummarySize) {

        String result = null;

        // notes
        // wordpropocentric rather than word based
        // so the summary will use every word you passed in first
        // instead of optimizing result space

        // populate range list with the first occurrence of each term
        ArrayList ranges = new ArrayList();

        ArrayList notFound = new ArrayList();
        String word;
        TextRange r;
        boolean merged;
        String content = origContent;

        // first pass, find keywords in the content
        int i, j, indexFirstOccur;
        int summarySize = 0;

        // setup the overlaping ranges
        for (i = 0; i < keywords.size() && summarySize < maxSummarySize; i++) {

            word = (String) keywords.get(i);

            // Only the first occurrence is used here. Later occurrences are picked up by the
            // repeat pass below.
            indexFirstOccur = content.indexOf(word);

            // if found, then create the range of text
            if (indexFirstOccur != -1) {

                // determine the text of the boundary
                r = new TextRange(content, word, indexFirstOccur, contextWords);

                // loop over the range list merging when we can.
                merged = false;

                // A range that overlaps an existing one widens it instead of adding text, so it
                // costs nothing from summarySize.
                for (j = 0; j < ranges.size() && !merged; j++) {
                    merged = ((TextRange) ranges.get(j)).merge(r);
                }

                if (!merged) {
                    // The size is added before the limit check, so a range that is rejected still
                    // counts. That stops both loops once the budget is exceeded.
                    summarySize += r.size();
                    if (summarySize < maxSummarySize) {
                        ranges.add(r);
                    }
                }

            } else {
                // remember terms that are not in the content
                notFound.add(word);
            }

        }

        // find repeats of the reference words throughout the matched
        for (i = 0; i < ranges.size() && summarySize < maxSummarySize; i++) {

            // get the repeated term
            TextRange repeat = (TextRange) ranges.get(i);
            word = repeat.getWord();
            indexFirstOccur = repeat.getWordIndex() + 1;

            // if there isn't a repeat possible then don't attempt one.
            if (indexFirstOccur < content.length()) {

                // indexOf matches substrings, so a repeat can land inside a longer word, for
                // example "mac" inside "macworld".
                indexFirstOccur = content.indexOf(word, indexFirstOccur);

                // do we have a repeat match
                if (indexFirstOccur != -1) {

                    // determine the text of the boundary
                    r = new TextRange(content, word, indexFirstOccur,
                            contextWords);

                    // loop over the range list merging when we can.
                    merged = false;

                    for (j = 0; j < ranges.size() && !merged; j++) {
                        merged = ((TextRange) ranges.get(j)).merge(r);
                    }

                    // handle a repeated match that couldn't be merged
                    if (!merged) {

                        summarySize += r.size();
                        if (summarySize < maxSummarySize) {
                            ranges.add(r);
                        }

                    }

                }

            }
        }

        // order the ranges by their position in the content
        Collections.sort(ranges);

        // now compute the summary string. and highlight it.
        StringBuffer sb = new StringBuffer("<b>Summary: </b>");
        TextRange tr;

        if (ranges.size() > 0) {
            sb.append("...");

            for (i = 0; i < ranges.size() - 1; i++) {
                tr = (TextRange) ranges.get(i);
                // Bounds were computed on content, which holds the same text as origContent, so
                // the indices line up.
                sb.append(origContent.substring(tr.getLeftBound(), tr
                        .getRightBound())); // the actual content
                sb.append("...");
            }

            // grab the last boundary
            tr = (TextRange) ranges.get(ranges.size() - 1);
            sb.append(origContent.substring(tr.getLeftBound(), tr
                    .getRightBound()));

            result = sb.toString();

        } else {
            // no keywords found: just start at the front an take up to
            // maxSummarySize characters of the content.
            if (origContent.length() > maxSummarySize) {
                result = origContent.substring(0, maxSummarySize);
            } else {
                result = origContent;
            }
        }

        // highlight every keyword that is followed by a space
        for (i = 0; i < keywords.size(); i++) {
            // Only occurrences followed by a space are wrapped, so a keyword at the very end of
            // the text is never highlighted. Matching is by substring, so the ends of longer words
            // can be wrapped too.
            String tmp = ((String) keywords.get(i)) + ' ';
            result = AddressUtils.replace(result, tmp,
                    startTag + tmp + endTag);
        }
        return result;

    }

    public static class TextRange implements Comparable {

        int leftBound, rightBound, wordIndex;

        String word;

        public int size() {
            // This is the character length of the span, which is what is charged against
            // maxSummarySize.
            return rightBound - leftBound;
        }

        public boolean merge(TextRange otherRange) {
            if (otherRange == null)
                return false;

            // findout if the  ranges overlap, or the other lies inside this one
            if ((this.leftBound <= otherRange.rightBound && this.leftBound >= otherRange.leftBound)
                    || (this.rightBound >= otherRange.leftBound && this.rightBound <= otherRange.rightBound)
                    || (otherRange.leftBound >= this.leftBound && otherRange.rightBound <= this.rightBound)) {
                this.leftBound = Math.min(this.leftBound, otherRange.leftBound);
                this.rightBound = Math.max(this.rightBound,
                        otherRange.rightBound);
                return true;
            } else {
                return false;
            }

        }

        public int getLeftBound() {
            return leftBound;
        }

        public int getRightBound() {
            return rightBound;
        }

        public String getWord() {
            return word;
        }

        public int getWordIndex() {
            return wordIndex;
        }

        public int compareTo(Object other) {
            if (other instanceof TextRange) {
                TextRange otherTextRange = (TextRange) other;
                if (otherTextRange.leftBound > this.leftBound) {
                    return -1;
                } else if (otherTextRange.leftBound < this.leftBound) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                // Non-TextRange objects always sort before this range, and this method never
                // throws a ClassCastException.
                return -1;
            }
        }

        public int findNthSpace(String text, int start, int count) {
            // A count of zero or less leaves the bound on start. For the left side this happens
            // when wordBuffer is 1, which gives leftBound == index.
            if (count <= 0) {
                return start;
            }

            int indexOfSpace = start;
            int result = start;

            // The search starts at start + 1, so a space at start itself is never counted. If
            // spaces run out, the end of the text becomes the bound and the loop is forced to
            // stop.
            for (int i = 0; i < count && indexOfSpace < text.length() - 1; i++) {

                indexOfSpace = text.indexOf(" ", indexOfSpace + 1);
                if (indexOfSpace != -1) {
                    result = indexOfSpace;
                } else {
                    result = text.length();
                    i = count;
                }
            }

            return result;
        }

        public TextRange(String content, String keyword, int index,
                int wordBuffer) {
            this.wordIndex = index;
            this.word = keyword;

            // In main's text the spaces after index 12 are at 15, 24 and 28, and then no fourth
            // one is found, so rightBound becomes the text length, 35.
            this.rightBound = findNthSpace(content, index, wordBuffer);

            // count words backwards by searching the reversed prefix.
            String rev = (new StringBuffer(content.substring(0, index)))
                    .reverse().toString();
            // Counts one word fewer to the left than to the right. The character at the search
            // start is never counted as a space, and in the reversed prefix that character is
            // usually the space just before the keyword. Worked through main's text with the
            // keyword "mac" at index 12 and 4 context words: the prefix "hello there " reversed is
            // " ereht olleh". That search runs out of spaces and returns 12, so leftBound = 12 -
            // 12 = 0.
            int reverseBound = findNthSpace(rev, 0, wordBuffer - 1);

            // and now reverse back onto the index the correct way.
            this.leftBound = index - reverseBound;

        }

    }

}
