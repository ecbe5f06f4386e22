package com.jallavan.gemini;

/**
 * Interface to handle opening hyperlinks within the UDS GUI.
 *
 */
public interface HyperlinkManager {
    public void openLink(String hyperlinkUrl);
    public void openLinks(String[] args) throws IllegalStateException;
    /**
     * Sets which browser links are opened with.
     */
    public void setBrowser(String browser);
}
