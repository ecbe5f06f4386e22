/*
 * Exposes an AddressData and whether it has been loaded.
 */
package com.jallavan.gemini;

interface ActiveAddress {

    AddressData getAddressData();
    boolean isLoaded();
}
