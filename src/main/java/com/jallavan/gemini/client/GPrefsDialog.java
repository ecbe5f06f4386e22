package com.jallavan.gemini.client;

import javax.swing.JDialog;

/** SKELETON */
public class GPrefsDialog extends JDialog {
    GPrefsDialog(GMainFrame owner) { super(owner, "Preferences"); }
}
