/*
 * Shows a clickable arrow and caption that expand or collapse a child component beneath them.
 * Clicking either label toggles the child through showChild and then notifies registered
 * ActionListeners with one reusable event; pressing nudges the caption by two pixels as a pressed
 * effect. The two arrow icons are loaded once in a static block and scaled down to three quarters
 * of the default button font size when they are taller.
 */
package com.jallavan.client.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class DisclosurePanel extends JPanel {
    /**
     * Shared by every panel; set once by the static initializer.
     */
    private static Icon CLOSED_ICON, OPEN_ICON;
    
    /**
     * One event instance with command "click", reused for every notification.
     */
    private ActionEvent actionEvent;
    private final JLabel arrowLabel, textLabel;
    private final Component childComponent;
    /**
     * Row that receives the child when open, after a 5x5 indent strut.
     */
    private final JPanel childPanel;
    private boolean open;
    private ArrayList listeners;
	
    static {
        IconImage icon = IconImage.getIcon(DisclosurePanel.class.getResourceAsStream("/com/jallavan/client/ui/images/rightArrow.png"), "/com/jallavan/client/ui/images/rightArrow.png");
        // Target icon size is 3/4 of a toggle button's font size with the division done first: a
        // 12-point font gives 12/4*3 = 9 pixels, and 13 also gives 3*3 = 9.
        int textHeight = (new JToggleButton()).getFont().getSize()/ 4 * 3;
        // Only icons taller than the target are scaled, to a square of that size; smaller ones
        // keep their own size.
        if (textHeight < icon.getIconHeight()) {
          CLOSED_ICON = new IconImage(icon.getImage().getScaledInstance(textHeight, textHeight, Image.SCALE_SMOOTH), textHeight, textHeight);
        }else{
          CLOSED_ICON = icon;
        }
    	
        icon = IconImage.getIcon(DisclosurePanel.class.getResourceAsStream("/com/jallavan/client/ui/images/downArrow.png"), "/com/jallavan/client/ui/images/downArrow.png");
        if (textHeight < icon.getIconHeight()) {
          OPEN_ICON = new IconImage(icon.getImage().getScaledInstance(textHeight, textHeight, Image.SCALE_SMOOTH), textHeight, textHeight);
        }else{
          OPEN_ICON = icon;
        }
    }
    
    /**
     * Adds or removes the child and swaps the arrow without firing listeners, so callers can set
     * the state directly.
     */
    public final void showChild(boolean show) {
        open = show;
        if (show) {
          childPanel.add(childComponent);
          arrowLabel.setIcon(OPEN_ICON);
        }else {
          childPanel.remove(childComponent);
        arrowLabel.setIcon(CLOSED_ICON);
      }
    }
	
    /**
     * Duplicates are ignored, so each listener is called once per click.
     */
    public final void addActionListener(ActionListener al)
    {
        if (!listeners.contains(al))
            listeners.add(al);
    }

    public final void removeActionListener(ActionListener al) {
        listeners.remove(al);
    }

    private final void fireActionEvent(ActionEvent evt)
    {
        // The listeners are copied before the loop, so one added or removed during dispatch does not
        // change this round.
        Object[] ls = listeners.toArray();

        for (int i = 0; i < ls.length; i++)
            ((ActionListener)ls[i]).actionPerformed(evt);
    }
    
    private final void initFields()
    {
    	actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "click");
    	open = false;
    	listeners = new ArrayList();
    }
    
    public DisclosurePanel(String buttonText, Component childComponent)
    {
        initFields();
        this.childComponent = childComponent;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        // A trailing space is appended to the caption text.
        textLabel = new JLabel(new StringBuffer().append(buttonText).append(' ').toString());
        arrowLabel = new JLabel(CLOSED_ICON);

        // One listener on both labels, so clicking the arrow or the text behaves the same.
        MouseListener ml = new DisclosureAreaListener();
        textLabel.addMouseListener(ml);
        arrowLabel.addMouseListener(ml);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        buttonPanel.add(arrowLabel);
        buttonPanel.add(Box.createRigidArea(new Dimension(3, 3)));
        buttonPanel.add(textLabel);
        childPanel = new JPanel();
        childPanel.setLayout(new BoxLayout(childPanel, BoxLayout.X_AXIS));
        childPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Left indent placed before the child when it is shown.
        childPanel.add(Box.createRigidArea(new Dimension(5, 5)));

        this.add(buttonPanel);
        this.add(childPanel);
    }
    
    /**
     * pressed makes sure the caption is moved back only once: mouseExited calls mouseReleased, so
     * leaving after a press and then releasing would otherwise shift it a second time.
     */
    private final class DisclosureAreaListener implements MouseListener {
    	boolean pressed;
    	
    	public final void mousePressed(MouseEvent evt) {
    		pressed = true;
    		Point p = textLabel.getLocation();
    		textLabel.setLocation(p.x + 2, p.y + 2);
    	}
    	
    	public final void mouseExited(MouseEvent evt) {
    		mouseReleased(evt);
    	}
    	
    	public final void mouseReleased(MouseEvent evt) {
    		if (pressed) {
    			pressed = false;
    			Point p = textLabel.getLocation();
    			textLabel.setLocation(p.x - 2, p.y - 2);
    		}
    	}
    	
    	/**
    	 * Listeners run after the child has been added or removed, so they see the new state.
    	 */
    	public final void mouseClicked(MouseEvent evt) {
    		showChild(!open);
    		fireActionEvent(actionEvent);
    	}
    	
    	public final void mouseEntered(MouseEvent evt) {
    		/* do nothing */
    	}
    	
    	private final void initFields() {
    		pressed = false;
    	}
    	
    	public DisclosureAreaListener() {
    		initFields();
    	}
    }
}
