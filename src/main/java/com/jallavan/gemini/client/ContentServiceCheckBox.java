/*
 * Models a tri-state checkbox in a tree, each box wrapping a user object that gives its label.
 * doClick flips a box, pushes the new state down to each child that differs, then has the parent
 * recompute itself from its children in checkChildren, which climbs on to the root. Parent links
 * and child lists are wired separately through setParent and addChild.
 */
package com.jallavan.gemini.client;

import com.jallavan.gemini.Specification;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

public class ContentServiceCheckBox extends LeftCheckBox {
    private final Object object;
    private ArrayList childCheckBoxes;
    
    private ContentServiceCheckBox parentCheckBox;
    private boolean partialSelection;
    private boolean leaf;
    
    private JCheckBox overlordCB;
    
    /**
     * Returns a shallow copy, so adding or removing entries in the result leaves this box's
     * children unchanged.
     */
    public ArrayList getChildren() {
        return new ArrayList(childCheckBoxes);
    }
    
    public void setOverlordCB(JCheckBox cb) {
        overlordCB = cb;
    }
    
    public void setParent(ContentServiceCheckBox cb) {
        parentCheckBox = cb;
    }
    
    public boolean isPartiallySelected() {
        return partialSelection;
    }
    
    /**
     * Walks the whole subtree, even below selected boxes, adding the user object of each selected
     * box that holds a Specification.
     */
    public void buildTrueCheckBoxes(ArrayList cbStore) {
        if (isSelected() && (object instanceof Specification)) {
            cbStore.add(object);
        }
        int size = childCheckBoxes.size();
        for (int i = 0; i < size; i++) {
            ContentServiceCheckBox cb = (ContentServiceCheckBox)childCheckBoxes.get(i);
            cb.buildTrueCheckBoxes(cbStore);
        }
    }
    
    /**
     * Unlike buildTrueCheckBoxes, stops at the first selected box on each path and adds its label,
     * so a selected parent stands for its whole subtree; unselected boxes only pass the search
     * down.
     */
    public void getTrueCheckBoxes(List trueCheckBoxes) {
        if (isSelected()) {
            trueCheckBoxes.add(toString());            
        } else if (childCheckBoxes.size() > 0) {
            int size = childCheckBoxes.size();
            for (int i = 0; i < size; i++) {
                ((ContentServiceCheckBox)childCheckBoxes.get(i)).getTrueCheckBoxes(trueCheckBoxes);
            }
        }
    }

    public void addChild(ContentServiceCheckBox cb) { childCheckBoxes.add(cb); }
    
    /**
     * Derives this box's state from its children. With children true, false, true, the second
     * breaks the loop as non-uniform and a selected parent is cleared and marked partial; all
     * selected selects the parent; a uniform set stays partial if any child is partial; one child
     * is mirrored exactly.
     */
    private final void checkChildren() {
        int size;
        boolean childrenAllUniform = true;
        Boolean firstState = null;
        boolean oneChildPartiallySel = false;
        if ((size = childCheckBoxes.size()) != 1) {
            for (int i = 0; i < size; i++) {
                ContentServiceCheckBox cb = (ContentServiceCheckBox)childCheckBoxes.get(i);
                if (cb.isPartiallySelected()) {
                    oneChildPartiallySel = true;
                }                
                if (firstState == null) {
                    firstState = new Boolean(cb.isSelected());
                }
                if (cb.isSelected() != firstState.booleanValue()) {
                    childrenAllUniform = false;
                    break;
                }
            }
            
            if (firstState.booleanValue() && childrenAllUniform && !isSelected()) {
                setSelected(true);
                partialSelection = false;
            } else if (! childrenAllUniform && isSelected()) {
                setSelected(false);
                partialSelection = true;
            } else if (! childrenAllUniform) {
                partialSelection = true;
            } else if (oneChildPartiallySel) {
                partialSelection = true;
            } else {
                partialSelection = false;
            }                
        } else {
            partialSelection = false;
            setSelected(((ContentServiceCheckBox)childCheckBoxes.get(0)).isSelected());
        }
        if (parentCheckBox != null) {
            parentCheckBox.checkChildren();
        }
    }
    
    public void doClick() {
        setSelected(!isSelected());
        partialSelection = false;
        if (overlordCB != null &&
                isSelected() &&
                !overlordCB.isSelected()) {
            overlordCB.setSelected(true);
        }
        if (childCheckBoxes != null && childCheckBoxes.size() > 0) {
            // Captured once because each child's doClick calls checkChildren on this box, which
            // can clear it while only some children have flipped; the loop must still drive every
            // child to the clicked state.
            boolean targetState = isSelected();
            int size = childCheckBoxes.size();
            for (int i = 0; i < size; i++) {
                ContentServiceCheckBox cb = (ContentServiceCheckBox)childCheckBoxes.get(i);
                if (targetState != cb.isSelected()) cb.doClick();
            }            
        }
        if (parentCheckBox != null) {
            parentCheckBox.checkChildren();
        }
    }
    
    public String toString() { return object.toString(); }
    public Object getUserObject() { return object; }

    private final void initFields() {
        childCheckBoxes = new ArrayList();
        partialSelection = false;
        overlordCB = null;
    }
    
    public ContentServiceCheckBox(Object obj) {
        super(obj.toString());
        initFields();
        
        object = obj;
        
        setBackground(Color.white);
        setUI(PartialSelectionCheckBoxUI.getInstance(this));    
    }
}
