package com.jallavan.gemini.client;

import com.jallavan.gemini.Specification;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders each node of a query tree as its ContentServiceCheckBox, with the description of its
 * search service or content type as the tooltip.
 */
class CheckboxTreeCellRenderer implements TreeCellRenderer {

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Every node's user object must be a ContentServiceCheckBox; the box itself is returned,
        // so its state is what the tree paints.
        ContentServiceCheckBox cb = (ContentServiceCheckBox)((DefaultMutableTreeNode)value).getUserObject();
        Object obj = cb.getUserObject();
        // Other user objects keep whatever tooltip they had.
        if (obj instanceof Specification)
            cb.setToolTipText(((Specification)obj).getDescription());
        return cb;
    }
}
