/*
 * Shows a borderless window owned by a frame at coordinates relative to an invoking component and
 * keeps it on screen. While shown, it registers itself as the glass pane's modal popup and listens
 * to the frame so it can follow the frame's moves. dispose reverses both steps, so each show
 * should be matched by a dispose.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.UITools;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A popup window. Deactivates the parent frame and registers itself as
 * the current modal popup on the parent's glass pane. While shown it
 * follows the parent frame when the frame is moved.
 */

public class PopupWindow extends JWindow implements ComponentListener {
    private final JFrame parent;
    private Point locationRelToParent;

    /**
     * x and y are offsets from the invoker's screen origin, or plain screen coordinates when the
     * invoker is null; an invoker at (100,200) with x=5 and y=10 puts the popup at (105,210). The
     * invoker must be showing on screen.
     */
    public void show(Component invoker, int x, int y) {
	int screenX;
	int screenY;
	if (invoker != null) {
	    Point invokerOrigin = invoker.getLocationOnScreen();
	    screenX = invokerOrigin.x + x;
	    screenY = invokerOrigin.y + y;
	    setLocation(screenX, screenY);
	}
	else {
	    screenX = x;
	    screenY = y;
	    setLocation(x, y);
	}
	    
	UITools.keepComponentOnScreen(this, screenX, screenY);

	Component glass = parent.getGlassPane();
	if (glass instanceof GGlassPane) {
	    GGlassPane glassPane = (GGlassPane) glass;
	    glassPane.setCurrentModalPopup(PopupWindow.this);
	}

	parent.addComponentListener(this);
	show();
	// This activation swap is deferred to the event queue so that it runs after the window has
	// been shown.
	reclaimActiveState();

	// A width under 10 is treated as not yet laid out; the window is resized to its preferred size
	// and clamped again, because the new size can push it off screen.
	if (getSize() == null || getSize().width < 10) {
	    setSize(getPreferredSize());
	    UITools.keepComponentOnScreen(this, screenX, screenY);
	}

	Point popupLocation = getLocationOnScreen();
	int popLocX = popupLocation.x;
	int popLocY = popupLocation.y;
	
	Point parentLocation = parent.getLocationOnScreen();
	
	// The offset is taken after the final placement; a popup at (300,400) over a frame at
	// (100,100) stores (200,300), which componentMoved adds back onto the frame's new position.
	locationRelToParent = new Point(popLocX - parentLocation.x, popLocY - parentLocation.y);
    }

    public void dispose() {
	Component glass = parent.getGlassPane();
	if (glass instanceof GGlassPane) {
	    GGlassPane glassPane = (GGlassPane) glass;
	    glassPane.clearCurrentModalPopup();
	}
	parent.removeComponentListener(this);
	super.dispose();
    }
    
    protected void reclaimActiveState() {
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run() {
		// The parent is told it lost activation and the popup that it gained it, so the popup
		// looks and behaves as the active window.
		parent.dispatchEvent(new WindowEvent(PopupWindow.this, WindowEvent.WINDOW_DEACTIVATED));
		PopupWindow.this.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_ACTIVATED));
		
		PopupWindow.this.requestFocus();
	    }
	});
    }
    
    public void componentMoved(ComponentEvent e) {
	// Before the first show the offset is null, so frame moves are ignored.
	if (locationRelToParent != null) {
	    Point parentLocation = parent.getLocationOnScreen();
	    setLocation((int) (locationRelToParent.getX() + parentLocation.getX()), (int) (locationRelToParent.getY() + parentLocation.getY()));
	}
    }
    
    public void componentHidden(ComponentEvent e) {
    }
    
    public void componentResized(ComponentEvent e) {
    }
    
    public void componentShown(ComponentEvent e) {
    }
    
    public PopupWindow(JFrame parent) {
	super(parent);
	this.parent = parent;
    }
}
