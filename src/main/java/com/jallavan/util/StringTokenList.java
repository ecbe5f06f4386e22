package com.jallavan.util;

import java.util.Collection;

/**
 * Interface provides functionality needed to parse text and maintain a list of tokens being the same
 * text separated at whitespaces.
 * 
 */
public interface StringTokenList {
    boolean add(String s);

    /**
     * When keepWhiteSpace is true the whole string becomes one token, whitespace included.
     */
    boolean add(String s, boolean keepWhiteSpace);

    /**
     * When keepSymbols is false, characters other than letters and digits are dropped from the
     * tokens.
     */
    boolean add(String s, boolean keepWhitespace, boolean keepSymbols);

    /**
     * Appends all elements in the arg collection provided to this collection
     */
    boolean addAll(StringTokenList stc);

    boolean addAll(String[] s);

    boolean clear();

    /**
     * Returns the location of the arg string or -1 if not contained within this collection
     */
    int contains(String s);

    /**
     * Returns the location of the arg string or -1 if not contained within this collection
     */
    int containsIgnoreCase(String s);

    /**
     * Returns the location of the arg string or -1 if not contained within this collection
     */
    int containsIgnoreCase(String s, int startingIndex);

    /**
     * Returns the location of the arg string or -1 if not contained within this collection starting from the specified
     * location
     */
    int contains(String s, int startingIndex);

    /* no side effects */
    boolean containsAll(StringTokenList stc);

    boolean containsAllIgnoreCase(StringTokenList stc);

    boolean containsAll(String[] s);

    boolean containsAllIgnoreCase(String[] s);

    int countInstances(String s);

    int countInstancesIgnoreCase(String s);

    /**
     * keepWhiteSpace here means one space is placed between tokens.
     */
    String dump(boolean keepWhiteSpace);

    String dump();

    /**
     * fromIndex is inclusive and toIndex exclusive.
     */
    String extract(int fromIndex, int toIndex, boolean keepWhiteSpace);

    String get(int location);

    /**
     * May not throw any exceptions. If the String is null or has a length of 0, then this must return an empty array.
     */
    int[] getAllLocations(String str);

    /**
     * May not throw any exceptions. If the String is null or has a length of 0, then this must return an empty array.
     */
    int[] getAllLocationsIgnoreCase(String str);

    /**
     * may not throw any exceptions. If the String array is null or has a length of 0, then this must return an empty
     * array.
     */
    int[] getAllLocations(String[] str);

    /**
     * may not throw any exceptions. If the String array is null or has a length of 0, then this must return an empty
     * array.
     */
    int[] getAllLocationsIgnoreCase(String[] str);

    int[] getAllLocations(StringTokenList stc);

    int[] getAllLocationsIgnoreCase(StringTokenList stc);

    /**
     * Returns the location of the String array starting from the argument index or -1 if not contained in the list.
     */
    int containsSequence(String[] seq, int startingIndex);

    /**
     * Returns the location of the String array starting from the argument index or -1 if not contained in the list.
     */
    int containsSequenceIgnoreCase(String[] seq, int startingIndex);

    /**
     * Returns the location of the StringTokenList starting from the argument index or -1 if not contained in the list.
     */
    int containsSequence(StringTokenList stc, int startingIndex);

    /**
     * Returns the location of the StringTokenList starting from the argument index or -1 if not contained in the list.
     */
    int containsSequenceIgnoreCase(StringTokenList stc, int startingIndex);

    boolean isEmpty();

    /**
     * Removal methods may throw UnsupportedOperationException.
     */
    boolean removeAll(StringTokenList stc);

    boolean removeAll(String[] values);

    boolean remove(String s);

    /**
     * Counts tokens, not characters.
     */
    int size();

    StringTokenList subStringCollection(int fromIndex, int toIndex);

    void toLowercase();

    void toUppercase();

    void trim();

    String[] toArray();

    Collection toCollection();

    /**
     * After sealing, add methods refuse input and return false.
     */
    void sealForever();

    boolean isSealed();
}
