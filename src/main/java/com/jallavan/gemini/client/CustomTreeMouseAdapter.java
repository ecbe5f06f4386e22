/*
 * Turns a mouse click on a tree row into a click on the ContentServiceCheckBox held as that node's
 * user object. It then repaints the tree so the renderer draws the new state.
 */
package com.jallavan.gemini.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A click on a node of a query tree toggles the node's check box.
 */
class CustomTreeMouseAdapter extends MouseAdapter {
    private final JTree tree;

    public void mouseClicked(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // A click on empty space has no path and is ignored; every node must be a
        // DefaultMutableTreeNode or the cast fails.
        if (path == null) return;
        Object node = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
        if (node instanceof ContentServiceCheckBox) {
            ((ContentServiceCheckBox)node).doClick();
            tree.repaint();
        }
    }

    CustomTreeMouseAdapter(JTree tree) {
        this.tree = tree;
    }
}
