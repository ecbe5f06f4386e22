package com.jallavan.gemini.client;

import javax.swing.JPanel;

/** SKELETON */
public class GHistoryArea extends JPanel {
}
