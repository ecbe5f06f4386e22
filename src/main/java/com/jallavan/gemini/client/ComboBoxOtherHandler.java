/*
 * Listens to a number combo box. An ordinary pick is remembered as lastValue, while picking the
 * Other item opens an input dialog. A positive whole number is then selected, and is first
 * inserted before the last item if it is not already listed. Any other answer restores lastValue.
 */
package com.jallavan.gemini.client;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Handles the "Other..." item of a number combo box: it asks for a number and keeps it in the list
 * just before "Other...", which is never left selected.
 */
class ComboBoxOtherHandler implements ActionListener {
    private final Component parent;
    private final JComboBox box;
    private final String prompt;
    private Object lastValue;

    public void actionPerformed(ActionEvent e) {
        Object selected = box.getSelectedItem();
        if (!GSwingUtilities.COMBOBOX_OTHER.equals(selected)) {
            lastValue = selected;
            return;
        }
        // A null answer means the dialog was cancelled, and value then stays -1.
        String input = JOptionPane.showInputDialog(parent, prompt);
        int value = -1;
        try {
            if (input != null) value = Integer.parseInt(input.trim());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(parent, "Please enter a whole number.");
        }
        // Cancel, zero, negative numbers and text that will not parse all restore the previous
        // pick. Restoring it fires this listener again, which only records lastValue.
        if (value < 1) {
            box.setSelectedItem(lastValue);
            return;
        }
        String valueStr = Integer.toString(value);
        for (int i = 0, count = box.getItemCount(); i < count; i++) {
            if (valueStr.equals(box.getItemAt(i))) {
                box.setSelectedItem(valueStr);
                return;
            }
        }
        // The new number goes at count - 1, just before the last item, where Other sits. For
        // example, with 10, 20, Other and an input of 50, the list becomes 10, 20, 50, Other.
        box.insertItemAt(valueStr, box.getItemCount() - 1);
        box.setSelectedItem(valueStr);
    }

    ComboBoxOtherHandler(Component parent, JComboBox box, String prompt) {
        this.parent = parent;
        this.box = box;
        this.prompt = prompt;
        lastValue = box.getSelectedItem();
    }
}
