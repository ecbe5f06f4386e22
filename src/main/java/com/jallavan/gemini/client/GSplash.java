package com.jallavan.gemini.client;

import javax.swing.JWindow;

/** SKELETON */
class GSplash extends JWindow {
    void setText(String s) { }
}
