package com.jallavan.gemini.client;

/** SKELETON */
class AboutBox {
    static void showAboutBox() { }
}
