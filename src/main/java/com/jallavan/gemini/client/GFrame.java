package com.jallavan.gemini.client;

import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

/**
 * SKELETON: replaced in full by the main window work.
 */
public class GFrame extends JFrame {
    static GFrame currentFrame;
    static JFrame historyFrame;
    static final ResultsDisplayListener RESULTS_LISTENER = new ResultsDisplayListener() {
        public void resultsDisplayChanged(ResultsDisplayEvent rde) {
        }
    };

    static GFrame getCurrentFrame() { return currentFrame; }
    static JFrame getHistoryFrame() { return historyFrame; }
    static void registerTextComponent(JTextComponent c) { }
    static void showPrefsDialog() { }
    boolean promptForSave() { return true; }

    static class ApplicationUpdaterListener { JFrame parent; }
    static class SearchServiceTester {
        com.jallavan.gemini.SearchServiceSpec ssSpec;
        com.jallavan.gemini.SearchServiceSpec[] services;
        int nextService;
        void monitor(com.jallavan.gemini.Search s) { }
    }

    public GFrame(String title) {
        super(title);
        currentFrame = this;
    }
}
