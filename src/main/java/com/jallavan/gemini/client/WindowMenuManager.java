/*
 * Keeps the "Window" menu of every open frame in step. One shared instance holds a template menu
 * and a list of every live copy, with the template itself included. addItem and removeItem walk
 * each copy and insert or delete the radio item for a frame, and getWindowMenu clones the
 * template's current layout into a new, registered copy. addItem, removeItem and getWindowMenu all
 * lock on the template menu. Placement follows the layout rules in addItem: main-frame entries go
 * last, history-frame entries go first with a separator, and other frames go before the last two
 * components.
 */
package com.jallavan.gemini.client;

import com.jallavan.gemini.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

/**
 * The WindowMenuManager.  
 * This handles the "Window" menu that appears on 
 * currently displayed frames.
 * @see GFrame
 */
public class WindowMenuManager {

    /**
     * Created eagerly. The constructor puts the template into the list of copies, so the template
     * receives every add and remove, and later copies start from its current layout.
     */
    private static final WindowMenuManager INSTANCE = new WindowMenuManager();

    /**
     * The Window menu template
     */
    private JMenu menu;

    /**
     * A list of all copies of the Window menu
     */
    private ArrayList menus;

    /**
     * @return the WindowMenuManager
     */
    static WindowMenuManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a window menu item to all copies 
     * of the menu
     * @param item
     */
    void addItem(JWindowMenuItem item) {
        String title = item.getText();
        JFrame frame = item.getFrame();
        JMenu m = null;
        JWindowMenuItem tmp = null;
        ButtonGroup bg = null;
        int componentCount = 0;
        // The template menu is the lock for the shared list and all copies, so getWindowMenu
        // cannot clone a half-updated template.
        synchronized (menu) {
            for (int i = 0, size = menus.size(); i < size; i++) {
                m = (JMenu) menus.get(i);
                componentCount = m.getMenuComponentCount();
                // An empty menu has no item to borrow a group from, so the first radio item starts
                // a new ButtonGroup.
                if (componentCount == 0) {
                    bg = new ButtonGroup();
                } else {
                    // In debug mode a leading separator is removed, and i is decremented so the
                    // same menu is processed again on the next pass.
                    if (m.getMenuComponent(0) instanceof JSeparator && com.jallavan.Runtime.DEBUG) {
                        Logger.log(4, "Menu is screwed up -- first item is JSeparator.");
                        m.remove(0);
                        i--;
                        continue;
                    }
                    // The new item joins the first item's group, so all radio items in one copy
                    // share a group and only one can be selected.
                    bg = ((JWindowMenuItem) m.getItem(0)).getGroup();
                }
                tmp = new JWindowMenuItem(title, frame, bg);
                // Main-frame entries are appended at the end.
                if (frame instanceof GMainFrame) {
                    m.add(tmp);
                } else if (componentCount == 1 || frame == GFrame.getHistoryFrame()) {
                    // Covers a menu with exactly one component, or the history frame. Inserting
                    // the separator and then the item at 0 gives [new, separator, ...], for
                    // example [main] becomes [new, separator, main].
                    m.add(new JSeparator(), 0);
                    m.add(tmp, 0);
                } else {
                    // With the history frame visible and three components, as in [history, sep,
                    // main], this gives [history, sep, new, sep, main], so other frames get their
                    // own group between separators.
                    if (GFrame.getHistoryFrame() != null && GFrame.getHistoryFrame().isVisible()
                            && componentCount == 3) {
                        m.add(tmp, 1);
                        m.add(new JSeparator(), 1);
                    } else {
                        // Otherwise the item goes before the last two components. For example, [a,
                        // sep, main] has a count of 3, so the insert index is 1, giving [a, new,
                        // sep, main].
                        m.add(tmp, componentCount - 2);
                    }
                }
            }
        }
    }

    /**
     * Removes an item from all menus
     * @param item
     */
    void removeItem(JWindowMenuItem item) {
        JFrame frame = item.getFrame();
        JMenu m = null;
        JWindowMenuItem tmp = null;
        int msize = 0;
        synchronized (menu) {
            for (int i = 0, size = menus.size(); i < size; i++) {
                m = (JMenu) menus.get(i);
                tmp = null;
                msize = m.getMenuComponentCount();
                // Finds the first radio item whose frame is the same object as the removed item's
                // frame. tmp is reset after each miss, so it stays null when nothing matches.
                for (int mi = 0; mi < msize; mi++) {
                    if (m.getMenuComponent(mi) instanceof JWindowMenuItem) {
                        tmp = (JWindowMenuItem) m.getMenuComponent(mi);
                        if (tmp.getFrame() == frame)
                            break;
                        tmp = null;
                    }
                }
                if (tmp == null) {
                    if (com.jallavan.Runtime.DEBUG)
                        Logger.log(4,
                                "Couldn't find menu item to remove.");
                } else {
                    // The item leaves its ButtonGroup before it leaves the menu, so the group
                    // keeps no reference to it.
                    ButtonGroup bg = tmp.getGroup();
                    if (bg != null)
                        bg.remove(tmp);
                    m.remove(tmp);
                    // Joins two separators left next to each other. For example, [history, sep, x,
                    // sep, main] minus x becomes [history, sep, sep, main], and then [history,
                    // sep, main].
                    if (m.getMenuComponentCount() == 4) {
                        if (m.getMenuComponent(1) instanceof JSeparator
                                && m.getMenuComponent(2) instanceof JSeparator) {
                            m.remove(m.getMenuComponent(2));
                        }
                    } else if (m.getMenuComponentCount() > 0 && m.getMenuComponent(0) instanceof JSeparator)
                        m.remove(m.getMenuComponent(0));
                    // Marks the menu for re-layout after its components changed.
                    m.invalidate();
                }

                // A separator left at the top after removal is dropped.
                if (m.getMenuComponentCount() > 0 && m.getMenuComponent(0) instanceof JSeparator) {
                    m.remove(m.getMenuComponent(0));
                }
            }
        }
    }

    /**
     * Called when a window is closed.  This removes
     * the corresponding menu from the list of menus
     * @param child
     */
    void windowClosed(JMenu child) {
        // Drops a closed frame's copy so later updates skip it. This call does not take the
        // template lock.
        menus.remove(child);
    }

    /**
     * Creates a new Window menu
     * @return a copy of the Window menu
     */
    JMenu getWindowMenu() {
        JMenu newMenu = new JMenu("Window");
        JWindowMenuItem tmp = null;
        synchronized (menu) {
            ButtonGroup bg = new ButtonGroup();
            // Rebuilds the template layout: each separator becomes a new separator, and each item
            // becomes a new JWindowMenuItem with the same text and frame in one fresh group.
            for (int i = 0, size = menu.getMenuComponentCount(); i < size; i++) {
                if (menu.getMenuComponent(i) instanceof JSeparator)
                    newMenu.add(new JSeparator());
                else {
                    tmp = (JWindowMenuItem) menu.getItem(i);
                    newMenu.add(new JWindowMenuItem(tmp
                            .getText(), tmp.getFrame(), bg));
                }
            }
            // Registered before returning, so later addItem and removeItem calls also update this
            // copy.
            menus.add(newMenu);
            return newMenu;
        }
    }

    private final void initialize() {
        menu = new JMenu("Window");
        menus = new ArrayList();
    }

    private WindowMenuManager() {
        initialize();
        menus.add(menu);
    }

    /**
     * A window menu item
     * @see JRadioButtonMenuItem
     *
     */
    public static class JWindowMenuItem extends JRadioButtonMenuItem {

        /**
         * The frame this entry activates. Each constructed item also adds a window listener to
         * this frame.
         */
        final JFrame frame;

        final ButtonGroup group;

        public JFrame getFrame() {
            return frame;
        }

        ButtonGroup getGroup() {
            return group;
        }

        /**
         * Joins the group when one is given. Because every copy in every menu registers its own
         * listener, activating the frame selects its entry in every menu, and choosing an entry
         * brings its frame to the front.
         */
        JWindowMenuItem(String title, JFrame ref, ButtonGroup group) {
            super(title);
            this.group = group;
            if (group != null)
                group.add(this);
            frame = ref;
            frame.addWindowListener(new WindowAdapter() {

                public final void windowActivated(WindowEvent e) {
                    setSelected(true);
                }
            });
            addActionListener(new ActionListener() {

                public final void actionPerformed(ActionEvent e) {
                    frame.toFront();
                }
            });
        }

        public JWindowMenuItem(String title, JFrame ref) {
            this(title, ref, null);
        }
    }

}
