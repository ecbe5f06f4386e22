/*
 * Toggles a popup window on each click of this image button: a showing popup is disposed,
 * otherwise it is shown at an offset from a peer component. The offset comes from a horizontal and
 * a vertical alignment, which default to centered and below; the peer and alignments need to be
 * set before the first click for the popup to be placed against the peer.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.IconImage;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;

/**
 * A button that shows or hides a popup window, positioned relative to a peer component.
 */
public class DisclosePopupButton extends ImageButton implements ActionListener {
    
    /**
     * Fixed set of instances compared by identity; the first three apply to the horizontal axis
     * and the last three to the vertical.
     */
    protected static class PopupAlignment {
        protected static final PopupAlignment CENTER = new PopupAlignment(0);
        protected static final PopupAlignment RIGHT = new PopupAlignment(1);
        protected static final PopupAlignment LEFT = new PopupAlignment(2);
        
        protected static final PopupAlignment BELOW = new PopupAlignment(3);
        protected static final PopupAlignment OVER = new PopupAlignment(4);
        protected static final PopupAlignment ABOVE = new PopupAlignment(5);
        
        private final int alignment;
        private PopupAlignment(int a) { alignment = a; }
    }
    
    protected void setPopupPeer(Component popupPeer) { this.popupPeer = popupPeer; }
    protected void setPopupAlignmentX(PopupAlignment alignment) { popupAlignmentX = alignment; }
    protected void setPopupAlignmentY(PopupAlignment alignment) { popupAlignmentY = alignment; }
    
    private final PopupWindow myPopup;
    private Component popupPeer;

    private PopupAlignment popupAlignmentX;
    private PopupAlignment popupAlignmentY;
    
    private boolean firstShowing;

    // location of the popup relative to the peer component
    private final Point getShowLocation() {       
        if (popupPeer == null) return new Point(0, 0);
        
        int x, y;
        // For a 200-wide popup and an 80-wide peer: LEFT gives 0, RIGHT gives -120 so right edges
        // line up, and anything else, CENTER included, gives -60.
        if (popupAlignmentX == PopupAlignment.LEFT) {
            x = 0;
        } else if (popupAlignmentX == PopupAlignment.RIGHT) {
            x = -(myPopup.getWidth() - popupPeer.getWidth());
        } else {
            x = (popupPeer.getWidth() - myPopup.getWidth()) / 2;
        }

        // OVER lines up top edges, ABOVE puts the popup's bottom at the peer's top, and any other
        // value places it just under the peer.
        if (popupAlignmentY == PopupAlignment.OVER) {
            y = 0;
        } else if (popupAlignmentY == PopupAlignment.ABOVE) {
            y = -myPopup.getHeight(); 
        } else {
            y = popupPeer.getHeight();
        }
        
        return new Point(x, y);
    }

    public void actionPerformed(ActionEvent e) {
        if (myPopup.isShowing()) {
            myPopup.dispose();
        } else {
            Point p = getShowLocation(); 
            myPopup.show(popupPeer, (int) p.getX(), (int) p.getY());
        }
    }

    private final void initFields() {
        popupAlignmentX = PopupAlignment.CENTER;
        popupAlignmentY = PopupAlignment.BELOW;
        
        firstShowing = true;
    }
    
    protected DisclosePopupButton(String text, PopupWindow popup) {
        super(text);
        
        initFields();
        
        // Icon loading failures are swallowed and only printed in debug mode; the button still
        // works, just without the images.
        try {
                String imgName = "images/showButtonNormal.jpg";        
                this.setNormalIcon(IconImage.getIcon(getClass().getResourceAsStream(imgName), imgName));

                imgName = "images/showButtonPressed.jpg";        
                this.setPressedIcon(IconImage.getIcon(getClass().getResourceAsStream(imgName), imgName));
        } catch (Exception e) {
                if (com.jallavan.Runtime.DEBUG) {
                        e.printStackTrace();
                }
        }
        
        this.addActionListener(this);        
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createRaisedBevelBorder()));
        
        myPopup = popup;
        
        // Left-aligns the button when it sits in a box layout.
        this.setAlignmentX(0.0f);
    }
}
