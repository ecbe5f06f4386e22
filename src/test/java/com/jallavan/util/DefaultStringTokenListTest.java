package com.jallavan.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class DefaultStringTokenListTest {

    @Test
    public void stripNonLettersAndDigitsKeepsOnlyLettersAndDigits() {
        DefaultStringTokenList list = new DefaultStringTokenList("\"Jordan, Blake!\" -- page-8 (2004)");
        // "page-8" joins into one token, while "--" and the brackets leave nothing.
        assertEquals("Jordan Blake page8 2004", list.stripNonLettersAndDigits().dump());
    }

    @Test
    public void symbolsAreDroppedUnlessKept() {
        DefaultStringTokenList list = new DefaultStringTokenList();
        // With both flags false, "&" and the punctuation are dropped.
        list.add("Roses, tulips & lilies.", false, false);
        assertEquals("Roses tulips lilies", list.dump());
    }

    @Test
    public void anEmptyListContainsNothing() {
        // -1 means not found.
        assertEquals(-1, new DefaultStringTokenList().contains("rose"));
    }
}
