package com.jallavan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntListTest {

    @Test
    public void addAfterTrimGrowsTheList() {
        IntList list = new IntList();
        list.add(1);
        // Trim leaves no spare room, so the next add has to grow the storage.
        list.trim();
        list.add(2);
        assertEquals(2, list.get(1));
    }
}
