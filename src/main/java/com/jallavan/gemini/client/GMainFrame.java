package com.jallavan.gemini.client;

import com.jallavan.client.ui.UITools;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.Logger;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * Main window holding the Query and Results tabs. Closing it never ends the program directly; it
 * defers to the platform's quit confirmation.
 */
public class GMainFrame extends GFrame {
    
    /** <code>JTabbedPane</code> holding the query and results areas. */
    private JTabbedPane tpane;
    
    /**
     * Selects the tab of <code>tpane</code> at the given index.
     * An invalid index is ignored.
     * @param index the index of the tab to select
     */
    void switchTabs(int index) {
        // An out-of-range index leaves the current tab selected. The exception is only logged in
        // debug runs.
        try{
            tpane.setSelectedIndex(index);
        } catch (IndexOutOfBoundsException jve) {
            if(com.jallavan.Runtime.DEBUG)
                Logger.log(0, jve);
        }
    }
    
    /**
     * The tabbed pane must already exist, which the constructor ensures, and the Results tab is
     * created fresh on each call. Sizing runs last so pack sees both tabs.
     */
    protected void assembleUI() {
        tpane.add("Query", GeminiClient.getGemini().getGQueryArea());
        tpane.add("Results", new GResultsArea(this));
        tpane.setAlignmentX(LEFT_ALIGNMENT);
        getContentPane().add(tpane);
        packSmartly(true);
    }
    
    /**
     * Shows the help popups if the user preferences ask for them,
     * then shows the frame.
     */
    public void show() {
        if(GPreferences.shouldShowHelpPopups())
            HelpPopup.showAllButtons();
        
        super.show();
    }
    
    /**
     * Packs and sizes <code>this</code> so that it fits on the screen.
     * @param loadSizingPrefs if <code>true</code>, the size and placement
     * saved at the last close are used; otherwise the default size
     * (<code>pack()</code>'s width increased by a factor of 1.25) is used.
     */
    public void packSmartly(boolean loadSizingPrefs) {
        // pack runs first so getSize below returns the preferred size when no saved size is used.
        pack();
        
        Rectangle rect = UITools.getScreenBounds();
        Dimension screen;
        Point screenP = null;
        // Without usable screen bounds the toolkit size is used, and no screen origin is known for
        // placement.
        if(rect == null) {
            screen = Toolkit.getDefaultToolkit().getScreenSize();
        } else {
            screen = new Dimension(rect.width, rect.height);
            screenP = new Point(rect.x, rect.y);
        }
        
        Dimension prefDim = GPreferences.getSizeOfMainWindowAtLastClose();
        if(prefDim == null || !loadSizingPrefs) {
            // The packed size widens by a quarter, truncated to an int; for example, a packed
            // width of 803 becomes 1003.
            prefDim = getSize();
            //make slightly bigger by default
            prefDim.width =(int)(prefDim.width * 1.25);
        }
        
        //stay on screen
        if(screen.height < prefDim.height || prefDim.height < 200) {
            prefDim.height = screen.height;
        }
        if(screen.width < prefDim.width || prefDim.width < 200) {
            prefDim.width = screen.width;
        }
        
        setSize(prefDim);
        
        if(loadSizingPrefs) {
            Point p = GPreferences.getPlacementOfMainWindowAtLastClose();
            // With no saved placement, the window goes to the screen bounds' origin when that is
            // known; otherwise its position is left unchanged.
            if(p == null) {
                if(screenP != null)
                    setLocation(screenP);
            } else {
                // A saved position is forced back on screen. Negative values become 0, and a value
                // within 300 pixels of the far edge also becomes 0. For example, x = 1100 on a
                // 1280-wide screen resets to 0.
                if(p.x < 0) p.x = 0;
                if(p.y < 0) p.y = 0;
                if(p.x > screen.width-300) p.x = 0;
                if(p.y > screen.height-300) p.y = 0;
                
                setLocation(p);
            }
        }
        
    }
    
    /**
     * Revalidates the tabbed pane.
     */
    public void revalidate() {
        // This revalidates only the tabbed pane, not the whole frame. It is called each time the
        // window is activated.
        tpane.revalidate();
    }
    
    public static GMainFrame getInstance() {
        return GeminiClient.getGemini().getGMainFrame();
    }
    
    private final void initTabbedPane() {
        tpane = new JTabbedPane();
    }
    
    public GMainFrame() {
        super("Gemini UDS");
        initTabbedPane();
        /* leave this as DO_NOTHING_ON_CLOSE, which assures we
         * don't accidentally get terminated
         */
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        /* closing is handled by a WindowListener, which asks to confirm quitting
         */
        addWindowListener(new GMainFrameWindowListener(this));
        // The glass pane is installed last, after the content setup.
        setGlassPane(new GGlassPane());
    }
    
    private static class GMainFrameWindowListener extends WindowAdapter {
        final GMainFrame frame;
        private GMainFrameWindowListener(GMainFrame frame) {
            this.frame = frame;
        }
        
        public void windowClosing(final WindowEvent e) {
            // The closing event is only forwarded; whether the application quits is up to the
            // platform's confirmQuit.
            GeminiClient.CURRENT_PLATFORM.confirmQuit();
        }
        
        /* refreshes the frame whenever the window is activated.
         */
        public void windowActivated(final WindowEvent e) {
            frame.revalidate();
        }
    }
    
}
