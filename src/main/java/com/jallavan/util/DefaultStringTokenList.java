/*
 * Keeps a list of text tokens in one shared character buffer, with two parallel offset lists
 * marking where each token starts and ends. The add methods split input at whitespace, optionally
 * dropping symbols, and append the pieces. Lookups, comparisons and extracts then read tokens back
 * through those offsets rather than from separate strings. Searches go through one private equals
 * that compares a caller's string with a token's slice of the buffer, with or without case. Once
 * sealForever is called, add and addAll refuse further input, and the remove and sublist methods
 * throw.
 */
package com.jallavan.util;

import java.util.Arrays;
import java.util.Collection;

public class DefaultStringTokenList implements StringTokenList {
    /**
     * All tokens concatenated with no separators between them; token boundaries live only in the
     * offset lists.
     */
    private final StringBuffer tokenBuffer;
    /**
     * Parallel lists: entry i holds the inclusive start and exclusive end of token i in
     * tokenBuffer, so both have the same length once an add returns.
     */
    private IntList startOffsets, endOffsets;
    /**
     * Set only by sealForever; add and addAll check it and return false when it is set.
     */
    private boolean sealed;

    /**
     * Defaults split at whitespace and drop symbols.
     */
    public final boolean add(String val) {
        return this.add(val, false, false);
    }

    public final boolean add(String val, boolean keepWhiteSpace) {
        return this.add(val, keepWhiteSpace, false);
    }

    /**
     * Returns false without changes for null or empty input or a sealed list, and true otherwise,
     * even when no token results, as with input made only of spaces.
     */
    public final boolean add(String val, boolean keepWhiteSpace, boolean keepSymbols) {
        if (val == null || val.length() == 0 || sealed) {
            return false;
        }

        // The whole value, spaces and symbols included, becomes a single token.
        if (keepWhiteSpace) {
            startOffsets.add(tokenBuffer.length());
            tokenBuffer.append(val);
            endOffsets.add(tokenBuffer.length());
        } else {
            int cnt, cLen;
            char[] c;
            // tIn is true while between tokens, that is, while waiting for a character that opens
            // the next one.
            boolean tIn = true, spaceChar;
            for (cnt = 0, c = val.toCharArray(), cLen = c.length; cnt < cLen; cnt++) {
                // Both tests are used so that Unicode space separators such as no-break space and
                // control whitespace such as tab or newline all split tokens.
                spaceChar = Character.isSpaceChar(c[cnt]) || Character.isWhitespace(c[cnt]);
                // A symbol, when symbols are not kept, is dropped. It neither opens nor closes a
                // token.
                if (!spaceChar && (keepSymbols || Character.isLetterOrDigit(c[cnt]))) {
                    if (!spaceChar && tIn) {
                        startOffsets.add(tokenBuffer.length());
                        tIn = false;
                    }
                    tokenBuffer.append(c[cnt]);
                } else if (spaceChar && !tIn) {
                    // A separator after a token closes it, and further separators in a row do
                    // nothing because tIn is already true; with the defaults, "ab  c-d" gives
                    // tokens "ab" and "cd".
                    endOffsets.add(tokenBuffer.length());
                    tIn = true;
                }
            }
            // Closes a token still open at the end of the input, so tokens from separate add calls
            // stay apart even though the buffer has no separator.
            if (!tIn) {
                endOffsets.add(tokenBuffer.length());
            }
        }

        return true;
    }

    /**
     * Stops adding at the first element that add rejects, because && skips later calls once a
     * false is seen; {"a", "", "b"} adds only "a" and returns false.
     */
    public final boolean addAll(String[] vals) {
        if (vals == null || sealed) {
            return false;
        }

        boolean stillLookingGood = true;
        for (int i = 0, vLen = vals.length; i < vLen; i++) {
            stillLookingGood = stillLookingGood && add(vals[i]);
        }
        return stillLookingGood;
    }

    /**
     * Copies the other list's tokens and re-splits each with the default add, so tokens holding
     * spaces or symbols are split or stripped on the way in.
     */
    public final boolean addAll(StringTokenList stc) {
        return addAll(stc.toArray());
    }

    public final int contains(String str) {
        return contains(str, 0, false);
    }

    public final int containsIgnoreCase(String str) {
        return contains(str, 0, true);
    }

    public final int contains(String str, int startingIndex) {
        return contains(str, startingIndex, false);
    }

    /**
     * Linear scan from startingIndex that returns the index of the first matching token.
     */
    private final int contains(String str, int startingIndex, boolean ignoreCase) {
        if (str == null || str.length() < 0) {
            return -1;
        }

        int tCnt;
        // A starting index past the end throws; at the end, as on an empty list, nothing is found.
        if (startingIndex < 0 || startingIndex > (tCnt = size())) {
            throw new IndexOutOfBoundsException("illegal starting index (" + size() + " available tokens): " + startingIndex);
        }

        for (int i = startingIndex; i < tCnt; i++) {
            if (equals(str, i, ignoreCase)) {
                return i;
            }
        }

        return -1;
    }

    public final int containsIgnoreCase(String str, int startingIndex) {
        return contains(str, startingIndex, true);
    }

    /**
     * A length mismatch fails at once; otherwise characters are compared one by one, lowercased on
     * both sides when ignoreCase is set. tLoc is reused to hold the end offset and is then set to
     * -1 as the mismatch flag.
     */
    private final boolean equals(String src, int tLoc, boolean ignoreCase) {
        int tStart = startOffsets.get(tLoc);
        if ((tLoc = endOffsets.get(tLoc)) - tStart != src.length()) {
            return false;
        }

        int len = tLoc - tStart;
        for (int i = 0; i < len; i++) {
            if (ignoreCase) {
                if (Character.toLowerCase(src.charAt(i)) != Character.toLowerCase(tokenBuffer.charAt(i + tStart))) {
                    tLoc = -1;
                    break;
                }
            } else if (src.charAt(i) != tokenBuffer.charAt(i + tStart)) {
                tLoc = -1;
                break;
            }
        }

        return tLoc != -1;
    }

    public String get(int location) {
        if (location < 0 || location >= size()) {
            throw new IndexOutOfBoundsException("illegal index (" + size() + " tokens available): " + location);
        }

        return tokenBuffer.substring(startOffsets.get(location), endOffsets.get(location));
    }

    /**
     * Every token holds at least one character, so an empty buffer means there are no tokens.
     */
    public boolean isEmpty() {
        return tokenBuffer.length() == 0;
    }

    public int size() {
        return startOffsets.size();
    }

    public void toUppercase() {
        int tLen = tokenBuffer.length();
        for (int i = 0; i < tLen; i++) {
            // Character.toUpperCase(char) maps each char to exactly one char, so the buffer length
            // and every offset stay valid after this in-place change.
            tokenBuffer.setCharAt(i, Character.toUpperCase(tokenBuffer.charAt(i)));
        }
    }

    /**
     * Uses the same one-char-for-one-char mapping as toUppercase, so the offsets remain valid.
     */
    public void toLowercase() {
        int tLen = tokenBuffer.length();
        for (int i = 0; i < tLen; i++) {
            tokenBuffer.setCharAt(i, Character.toLowerCase(tokenBuffer.charAt(i)));
        }
    }

    public void trim() {
    }

    public boolean containsAll(String[] tokens) {
        return containsAll(tokens, false);
    }

    /**
     * A null array returns false and an empty one throws. Each token is searched from index 0 on
     * its own, so repeated entries may match the same list token: {"a","a"} against a list holding
     * one "a" returns true.
     */
    private final boolean containsAll(String[] tokens, boolean ignoreCase) {
        if (tokens == null) {
            return false;
        }

        if (tokens.length == 0) {
            throw new IllegalArgumentException("containsAll() requires a String array with a non-zero size");
        }

        for (int i = 0, vLen = tokens.length; i < vLen; i++) {
            if (contains(tokens[i], 0, ignoreCase) < 0) {
                return false;
            }
        }
        return true;
    }

    public boolean containsAllIgnoreCase(String[] tokens) {

        return containsAll(tokens, true);
    }

    /**
     * Applies the same null and empty rules as the array form, checked on the list before its
     * tokens are copied.
     */
    public boolean containsAll(StringTokenList stc) {
        if (stc == null) {
            return false;
        }

        if (stc.size() == 0) {
            throw new IllegalArgumentException("containsAll() requires a StringTokenList with a non-zero size");
        }

        return containsAll(stc.toArray(), false);
    }

    public boolean containsAllIgnoreCase(StringTokenList stc) {
        if (stc == null) {
            return false;
        }

        if (stc.size() == 0) {
            throw new IllegalArgumentException("containsAllIgnoreCase() requires a StringTokenList with a non-zero size");
        }

        return containsAll(stc.toArray(), true);
    }

    public int countInstances(String token) {
        return countInstances(token, false);
    }

    private final int countInstances(String token, boolean ignoreCase) {
        int tCnt = size(), cnt = 0;

        for (int i = 0; i < tCnt; i++) {
            if (equals(token, i, ignoreCase)) {
                cnt++;
            }

        }
        return cnt;
    }

    public int countInstancesIgnoreCase(String token) {
        return countInstances(token, true);
    }

    public final String[] toArray() {
        int cnt = this.size();
        String[] arr = new String[cnt];

        for (int i = 0; i < cnt; i++) {
            arr[i] = tokenBuffer.substring(startOffsets.get(i), endOffsets.get(i));
        }
        return arr;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the new array, so adding to it or removing
     * from it throws.
     */
    public final Collection toCollection() {
        return Arrays.asList(toArray());
    }

    public final void sealForever() {
        sealed = true;
        trim();
    }

    public final boolean isSealed() {
        return sealed;
    }

    /**
     * Resets the buffer and both offset lists together so they stay consistent; the sealed flag is
     * not changed.
     */
    public final boolean clear() {
        tokenBuffer.delete(0, tokenBuffer.length());
        startOffsets.clear();
        endOffsets.clear();
        return true;
    }

    /**
     * Returns the whole list as one string, with spaces between tokens by default.
     */
    public final String dump(boolean postFixWithSpaces) {
        return extract(0, size(), postFixWithSpaces);
    }

    public final String dump() {
        return dump(true);
    }

    /**
     * The indices form a half-open range [fromIndex, toIndex); a fromIndex above toIndex yields an
     * empty string rather than throwing.
     */
    public final String extract(int fromIndex, int toIndex, boolean postFixWithSpaces) {
        if (fromIndex < 0 || toIndex > size()) {
            throw new IndexOutOfBoundsException("illegal index values: " + fromIndex + ' ' + toIndex);
        }

        // The full range is served straight from the buffer. Spaces are inserted from the last
        // token backwards so the start offsets of earlier tokens still point at the right place in
        // sb: tokens "ab" and "cd" at starts 0 and 2 give "ab cd" after one insert at 2.
        if (fromIndex == 0 && toIndex == size()) {
            if (postFixWithSpaces) {
                StringBuffer sb = new StringBuffer(tokenBuffer.toString());
                for (int i = this.size() - 1; i >= 1; i--) {
                    sb.insert(startOffsets.get(i), ' ');
                }
                return sb.toString();
            } else {
                return tokenBuffer.toString();
            }
        }
        // A partial range copies each token's characters followed by a separator, and the trailing
        // separator is removed below.
        String _space = postFixWithSpaces ? " " : "";

        StringBuffer tBuf = new StringBuffer();
        int sCnt, sLen;
        for (int i = fromIndex; i < toIndex; i++) {
            sCnt = startOffsets.get(i);
            sLen = endOffsets.get(i);
            while (sCnt < sLen) {
                tBuf.append(tokenBuffer.charAt(sCnt++));
            }
            tBuf.append(_space);
        }
        // The length check keeps an empty range from deleting at index -1.
        if (postFixWithSpaces && tBuf.length() > 0) {
            tBuf.deleteCharAt(tBuf.length() - 1);
        }

        return tBuf.toString();
    }

    public int[] getAllLocations(String token) {
        return getAllLocations(token, false);
    }

    /**
     * Returns an empty array for null or empty input, as the interface requires; otherwise returns
     * every index whose token equals the argument, in ascending order.
     */
    private final int[] getAllLocations(String token, boolean ignoreCase) {
        if (token == null || token.length() == 0) {
            return new int[0];
        }
        IntList il = new IntList();
        for (int i = 0, len = this.size(); i < len; i++) {
            if (equals(token, i, ignoreCase)) {
                il.add(i);
            }
        }
        return il.toArray();
    }

    public int[] getAllLocationsIgnoreCase(String token) {
        return getAllLocations(token, true);
    }

    public int[] getAllLocations(String[] tokens) {
        return getAllLocations(tokens, false);
    }

    /**
     * Repeats containsSequence from just past each match, so overlapping matches are all reported:
     * in the list a a a, the sequence a a is found at 0 and 1. The idx < size test comes first
     * because containsSequence throws for a start at or past the end.
     */
    private final int[] getAllLocations(String[] tokens, boolean ignoreCase) {
        if (tokens == null || tokens.length == 0) {
            return new int[0];
        }

        IntList il = new IntList();
        int idx = 0;
        while (idx < this.size() && (idx = containsSequence(tokens, idx, ignoreCase)) > -1) {
            il.add(idx++);
        }
        return il.toArray();
    }

    public int[] getAllLocationsIgnoreCase(String[] tokens) {

        return getAllLocations(tokens, true);
    }

    /**
     * Searches for the other list's tokens as one consecutive sequence.
     */
    public int[] getAllLocations(StringTokenList collection) {
        if (collection == null || collection.size() == 0) {
            return new int[0];
        }

        return getAllLocations(collection.toArray());
    }

    public int[] getAllLocationsIgnoreCase(StringTokenList collection) {
        if (collection == null || collection.size() == 0) {
            return new int[0];
        }

        return getAllLocationsIgnoreCase(collection.toArray());
    }

    public int containsSequence(String[] _tokens, int startingIndex) {
        return containsSequence(_tokens, startingIndex, false);
    }

    /**
     * Returns -1 for a null or empty sequence, and throws when startingIndex is outside 0 to
     * size-1, which includes any index on an empty list.
     */
    private final int containsSequence(String[] _tokens, int startingIndex, boolean ignoreCase) {
        if (_tokens == null || _tokens.length == 0) {
            return -1;
        }

        if (startingIndex < 0 || startingIndex >= size()) {
            throw new IndexOutOfBoundsException("Illegal index: " + startingIndex);
        }

        // len is one past the last start at which the whole sequence still fits: with 5 tokens and
        // a 2-token sequence, starts 0 to 3 are tried, so i + c never passes the last token.
        for (int i = startingIndex, tLen = _tokens.length, c, len = size() - tLen + 1; i < len; i++) {
            // The do-while(false) only gives break a target: a mismatch leaves the block and moves
            // on to the next start, while a full match reaches return i.
            outter:
            do {
                for (c = 0, tLen = _tokens.length; c < tLen; c++) {
                    if (!equals(_tokens[c], i + c, ignoreCase)) {
                        break outter;
                    }
                }

                return i;
            } while (false);
        }

        return -1;
    }

    public int containsSequenceIgnoreCase(String[] _tokens, int startingIndex) {
        return containsSequence(_tokens, startingIndex, true);
    }

    /**
     * A null or empty list gives -1 before the index check, so no exception is thrown in that
     * case.
     */
    public int containsSequence(StringTokenList collection, int startingIndex) {
        return collection == null || collection.size() == 0 ? -1 : containsSequence(collection.toArray(), startingIndex, false);
    }

    public int containsSequenceIgnoreCase(StringTokenList collection, int startingIndex) {
        return collection == null || collection.size() == 0 ? -1 : containsSequence(collection.toArray(), startingIndex, true);
    }

    /**
     * Builds a new list whose tokens keep only the letters and digits of each token here, leaving
     * this list unchanged. Tokens made entirely of symbols vanish, so token indexes in the result
     * can be lower than in this list.
     */
    public DefaultStringTokenList stripNonLettersAndDigits() {
        DefaultStringTokenList stripped = new DefaultStringTokenList(tokenBuffer.length());
        StringBuffer token = new StringBuffer();
        for (int i = 0, tCnt = size(); i < tCnt; i++) {
            token.setLength(0);
            for (int c = startOffsets.get(i), end = endOffsets.get(i); c < end; c++) {
                if (Character.isLetterOrDigit(tokenBuffer.charAt(c))) {
                    token.append(tokenBuffer.charAt(c));
                }
            }
            // add refuses the empty tokens left by pure symbols
            stripped.add(token.toString());
        }
        return stripped;
    }

    /*
     * Not supported
     */
    public boolean removeAll(StringTokenList collection) {
        throw new UnsupportedOperationException("DefaultStringTokenList does not support removeAll(StringTokenList)");
    }

    public boolean removeAll(String[] tokens) {
        throw new UnsupportedOperationException("DefaultStringTokenList does not support removeAll(String[])");
    }

    public boolean remove(String token) {
        throw new UnsupportedOperationException("DefaultStringTokenList does not support remove(String)");
    }

    public StringTokenList subStringCollection(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException("DefaultStringTokenList does not currently support subStringCollection()");
    }

    private final void initialize() {
        startOffsets = new IntList();
        endOffsets = new IntList();
        sealed = false;
    }

    public DefaultStringTokenList() {
        this(64);
    }

    public DefaultStringTokenList(int initialCapacity) {
        // set up the offset lists and the sealed flag before the buffer
        initialize();
        tokenBuffer = new StringBuffer(initialCapacity);
    }

    /**
     * Splits the string with the default add rules, using its length as the starting buffer
     * capacity.
     */
    public DefaultStringTokenList(String initialString) {
        this(initialString.length());
        add(initialString);
    }

}
