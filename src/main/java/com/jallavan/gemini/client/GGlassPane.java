/*
 * Glass pane that is made visible while a modal popup is registered and swallows mouse clicks
 * until the popup is cleared.
 */
package com.jallavan.gemini.client;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class GGlassPane extends JComponent {
    private Window currentModalPopup;
    private ClickConsumer listener;

    /**
     * Each call adds the shared listener again and each clear removes one registration, so calls
     * are expected to alternate.
     */
    protected void setCurrentModalPopup(Window w) { 
        currentModalPopup = w;
        setVisible(true);
        addMouseListener(listener);
    }
    
    protected void clearCurrentModalPopup() {
        currentModalPopup = null;
        setVisible(false);
        removeMouseListener(listener);
    }
    
    private final void initFields() { 
        currentModalPopup = null;
        listener = new ClickConsumer(this);
    }

    protected GGlassPane() {
        super();
        
        initFields();

    }
    
    // consumes clicks while a modal popup is showing
    private static class ClickConsumer extends MouseAdapter {
        final GGlassPane pane;
        
        /**
         * Reads the pane's field on every click, so clicks pass through unconsumed if the popup
         * reference is null.
         */
        public void mouseClicked(MouseEvent e) {
            if (pane.currentModalPopup != null) {
                e.consume();
            }
        }
        
        public ClickConsumer(GGlassPane pane) { this.pane = pane; }
    }
}
