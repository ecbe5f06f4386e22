/*
 * Covers how addresses compare by rating, how a host-only address is given its slash, and how
 * equal addresses collapse in a hash set.
 */
package com.jallavan.gemini;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Addresses as the search orders, compares and gathers them. */
public class AddressDataTest {

    @Test
    public void addressesOfTheSameRatingCompareAsEqual() throws Exception {
        AddressData a = new AddressData("http://www.garden-notes.example/garden/roses.html");
        AddressData b = new AddressData("http://www.garden-notes.example/garden/compost.html");
        a.setRating(120);
        b.setRating(120);
        // Two different addresses with the same rating, 120, compare as 0 in both directions.
        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
    }

    @Test
    public void aSecureHostWithoutAPathGetsItsSlash() throws Exception {
        AddressData a = new AddressData("https://www.star-watch.example");
        // The slash is added at construction, so the bare and the slashed form are equal.
        assertEquals("https://www.star-watch.example/", a.getAddress());
        assertEquals(new AddressData("https://www.star-watch.example/"), a);
    }

    @Test
    public void aSetHoldsAnAddressOnce() throws Exception {
        String u = "http://www.bread-oven.example/bread/pastry.html";
        // Two objects built from one address string must be equal and share a hash code for the
        // set to keep one.
        assertEquals(1, new HashSet<AddressData>(Arrays.asList(new AddressData(u), new AddressData(u))).size());
    }
}
