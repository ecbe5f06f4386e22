/*
 * Builds and runs a modal dialog that emails search results. The constructor stores the full and
 * selected result lists, and their sizes alone decide which controls buildUI enables and which
 * radio choice starts selected. buildUI stacks rows of labels, six mail field components, format
 * and note inputs and three buttons, then wires the buttons to those inputs. Sending checks each
 * field in list order and filters the current results area's list by the chosen scope. It then
 * transforms that list through the XSL matching the format choice, hands the text to MailSender,
 * and disposes the dialog only after a successful send.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.FileIOException;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.MailFieldType;
import com.jallavan.gemini.MailSender;
import com.jallavan.gemini.XMLIO;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Prompts the user for search-emailing information. */
class GMailDialog extends JDialog {
    
    /**
     * The full set of results offered for mailing; buildUI reads only its size, and a size of zero
     * disables nearly every input.
     */
    private final List allResults;
    /**
     * The results the user has selected; buildUI reads only its size, which decides whether "Only
     * selected results" is enabled and preselected.
     */
    private final List selectedResults;
    
    
    /**
     * Returns one vertical panel of rows, each a horizontal BoxLayout panel padded with 4-pixel
     * rigid areas; every row is left-aligned so the outer Y_AXIS layout lines them up.
     */
    private final JComponent buildUI() {
        
        int resultsCnt = allResults.size();
        int selectedResCnt = selectedResults.size();
        // Most inputs are enabled only when at least one result exists.
        boolean active = (resultsCnt > 0);
        
        // displays amount of provided data in Gemini
        JPanel infoArea = new JPanel();
        infoArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoArea.setLayout(new BoxLayout(infoArea, BoxLayout.X_AXIS));
        LeftJLabel totalLabel = new LeftJLabel("Total results available: " + resultsCnt);
        LeftJLabel selectedLabel = new LeftJLabel("Selected results: " + selectedResCnt);
        infoArea.add(Box.createRigidArea(new Dimension(4, 1)));
        infoArea.add(totalLabel);
        infoArea.add(Box.createRigidArea(new Dimension(25, 1)));
        // The glue pushes the selected count to the right edge, while the 25-pixel strut before it
        // keeps a minimum gap from the total.
        infoArea.add(Box.createHorizontalGlue());
        infoArea.add(selectedLabel);
        infoArea.add(Box.createRigidArea(new Dimension(4, 1)));
        
        // displays option for user where they tell us which results to email
        JPanel choiceLabelArea = new JPanel();
        choiceLabelArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        choiceLabelArea.setLayout(new BoxLayout(choiceLabelArea, BoxLayout.X_AXIS));
        LeftJLabel choiceLabel = new LeftJLabel("Email which results?");
        choiceLabel.setEnabled(active);
        choiceLabelArea.add(Box.createRigidArea(new Dimension(4, 1)));
        choiceLabelArea.add(choiceLabel);
        choiceLabelArea.add(Box.createHorizontalGlue());
        
        JPanel choiceRadioArea = new JPanel();
        choiceRadioArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        choiceRadioArea.setLayout(new BoxLayout(choiceRadioArea, BoxLayout.X_AXIS));
        JRadioButton allResultsChoice = new JRadioButton("All results");
        allResultsChoice.setEnabled(active);
        allResultsChoice.setAlignmentX(Component.LEFT_ALIGNMENT);
        JRadioButton selectedResultsChoice = new JRadioButton("Only selected results");
        // Enabled only when something is selected, so an empty selection can never be chosen for
        // mailing.
        selectedResultsChoice.setEnabled(selectedResCnt > 0 ? true : false);
        selectedResultsChoice.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Preselects the narrower scope when a selection exists: with 12 results and 3 selected,
        // "Only selected results" starts on; with 0 selected, "All results" starts on and its
        // sibling stays disabled.
        if (selectedResCnt > 0) {
            allResultsChoice.setSelected(false);
            selectedResultsChoice.setSelected(true);
        } else {
            allResultsChoice.setSelected(true);
            selectedResultsChoice.setSelected(false);
        }
        
        // Grouping makes the two choices exclusive, so the send handler can read the scope from
        // allResultsChoice alone.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(allResultsChoice);
        buttonGroup.add(selectedResultsChoice);
        
        choiceRadioArea.add(Box.createRigidArea(new Dimension(4, 1)));
        choiceRadioArea.add(allResultsChoice);
        choiceRadioArea.add(Box.createRigidArea(new Dimension(4, 1)));
        choiceRadioArea.add(selectedResultsChoice);
        choiceRadioArea.add(Box.createHorizontalGlue());
        choiceRadioArea.add(Box.createRigidArea(new Dimension(4, 1)));
        
        // set up and align the MailFieldComponent's
        ArrayList inputBoxes = new ArrayList();
        inputBoxes.add(MailFieldComponent.createToComponent());
        inputBoxes.add(MailFieldComponent.createCcComponent());
        inputBoxes.add(MailFieldComponent.createBccComponent());
        inputBoxes.add(MailFieldComponent.createFromComponent());
        inputBoxes.add(MailFieldComponent.createSubjectComponent());
        inputBoxes.add(MailFieldComponent.createHostComponent());
        GSwingUtilities.alignXBoxContainers(inputBoxes);
        
        MailFieldComponent mfc;
        Component[] comps;
        for (int i = 0, size = inputBoxes.size(); i < size; i++) {
            mfc = (MailFieldComponent) inputBoxes.get(i);
            // Inserts a 4-pixel strut at index 0 of each field so its contents match the left
            // inset of the other rows.
            mfc.add(Box.createRigidArea(new Dimension(4, 1)), 0);
            comps = mfc.getComponents();
            // Disables every child of each field, the inserted strut included, when there are no
            // results.
            for (int g = 0, compCount = comps.length; g < compCount; g++) {
                comps[g].setEnabled(active);
            }
        }
        
        // displays radio buttons where user chooses between HTML and plain text
        JPanel formatArea = new JPanel();
        formatArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        formatArea.setLayout(new BoxLayout(formatArea, BoxLayout.X_AXIS));
        JRadioButton formatPlain = new JRadioButton("Plain Text ");
        JRadioButton formatHTML = new JRadioButton("HTML ");
        LeftJLabel formatLabel = new LeftJLabel("Email format: ");
        formatPlain.setAlignmentX(Component.LEFT_ALIGNMENT);
        formatHTML.setAlignmentX(Component.LEFT_ALIGNMENT);
        formatPlain.setEnabled(active);
        formatHTML.setEnabled(active);
        formatLabel.setEnabled(active);
        ButtonGroup formatbg = new ButtonGroup();
        formatbg.add(formatPlain);
        formatbg.add(formatHTML);
        // The HTML_FORMAT preference must equal the string "true" to pick HTML, and any other
        // value picks plain text; if the preference can't be read, HTML is used. doClick selects
        // the button within its group and clears the other.
        try {
            if (GPreferences.getResultsEmailDefault(MailFieldType.HTML_FORMAT).equals(Boolean.TRUE.toString()))
                formatHTML.doClick();
            else
                formatPlain.doClick();
        } catch (FileIOException e) {
            formatHTML.doClick();
        }
        
        formatArea.add(Box.createRigidArea(new Dimension(4, 1)));
        formatArea.add(formatLabel);
        formatArea.add(formatHTML);
        formatArea.add(formatPlain);
        formatArea.add(Box.createRigidArea(new Dimension(4, 1)));
        formatArea.add(Box.createHorizontalGlue());
        
        // displays user's 'content' of the mail
        JPanel notesLabelArea = new JPanel();
        notesLabelArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        notesLabelArea.setLayout(new BoxLayout(notesLabelArea, BoxLayout.X_AXIS));
        LeftJLabel notesLabel = new LeftJLabel("Note to include in your email:");
        notesLabel.setEnabled(active);
        notesLabelArea.add(Box.createRigidArea(new Dimension(4, 1)));
        notesLabelArea.add(notesLabel);
        notesLabelArea.add(Box.createRigidArea(new Dimension(4, 1)));
        notesLabelArea.add(Box.createHorizontalGlue());
        HelpPopup.createHelpButton(notesLabelArea, "Emailing Search Results",
            "Gemini UDS provides integrated emailing of search results, so " +
            "you can keep your friends, coworkers, and family up to speed " +
            "on whatever you are working on. To send an email, just fill " +
            "the fields in this window -- only the 'To', 'From', and " +
            "'SMTP Host' fields are required. Then you can choose to send " +
            "either an HTML or plain text message, and you can attach a " +
            "small note to the email as well.\n\n" +
            "You can save default entries for all of these fields in the " +
            "Gemini preferences.\n\n" +
            "'SMTP Host' is the server through which you usually send " +
            "email; if you're not sure what to input there, ask your " +
            "system administrator or ISP.");
        notesLabelArea.add(Box.createRigidArea(new Dimension(4, 1)));
        
        // Declared final so the button handlers can read and clear it; it is sized at 4 rows by 40
        // columns and wraps at word boundaries.
        final JTextArea notesContent = new JTextArea(4, 40);
        notesContent.setEnabled(active);
        notesContent.setLineWrap(true);
        notesContent.setWrapStyleWord(true);
        JPanel notesContentArea = new JPanel();
        notesContentArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        notesContentArea.setLayout(new BoxLayout(notesContentArea, BoxLayout.X_AXIS));
        notesContentArea.add(Box.createRigidArea(new Dimension(4, 1)));
        notesContentArea.add(new JScrollPane(notesContent));
        notesContentArea.add(Box.createRigidArea(new Dimension(4, 1)));
        notesContentArea.add(Box.createHorizontalGlue());
        
        // displays buttons
        JButton clear = new JButton("Clear Inputs");
        final JButton send = new JButton("Send Email");
        JButton reset = new JButton("Reset Inputs");
        // The three buttons stay usable whenever results exist or any are selected.
        reset.setEnabled((active || selectedResCnt > 0) ? true : false);
        send.setEnabled((active || selectedResCnt > 0) ? true : false);
        clear.setEnabled((active || selectedResCnt > 0) ? true : false);
        
        clear.setAlignmentX(Component.LEFT_ALIGNMENT);
        reset.setAlignmentX(Component.LEFT_ALIGNMENT);
        send.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Reset empties the note and calls resetInput on each field, while Clear below calls
        // clearInput instead.
        reset.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                notesContent.setText("");
                MailFieldComponent mfc;
                for (int i = 0, size = inputBoxes.size(); i < size; i++) {
                    mfc = (MailFieldComponent) inputBoxes.get(i);
                    mfc.resetInput();
                }
            }
        });
        
        clear.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                notesContent.setText("");
                MailFieldComponent mfc;
                for (int i = 0, size = inputBoxes.size(); i < size; i++) {
                    mfc = (MailFieldComponent) inputBoxes.get(i);
                    mfc.clearInput();
                }
            }
        });
        
        // Reads every field into a fresh MailSender before anything is sent; a rejected field
        // leaves the dialog open with its inputs intact.
        send.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ae) {
                
                // collect the sender info from the input fields
                final MailSender ms = new MailSender();
                // check validity of input addresses
                boolean inputValid = true;
                // Holds the label of the last failing address field, so with both To and From
                // malformed the message names 'From:'.
                String errorField = "";
                MailFieldComponent mfc;
                for (int i = 0, size = inputBoxes.size(); i < size; i++) {
                    mfc = (MailFieldComponent) inputBoxes.get(i);
                    MailFieldType mft = mfc.getType();
                    String inputData;
                    if (mft == MailFieldType.TO) {
                        inputData = mfc.getInput();
                        try {
                            // The parse is only a format check; an empty To, which parses to no
                            // address, is rejected too. The raw string is what the sender receives.
                            if (InternetAddress.parse(inputData).length == 0) {
                                throw new AddressException();
                            }
                            ms.setTo(inputData);
                        } catch (AddressException e) {
                            inputValid = false;
                            errorField = "'To:'";
                        }
                    } else if (mft == MailFieldType.CC) {
                        inputData = mfc.getInput();
                        try {
                            // Cc is parsed only to check its format; unlike To, a Cc that parses
                            // to no address is still accepted.
                            InternetAddress.parse(inputData);
                            ms.setCC(inputData);
                        } catch (AddressException e) {
                            inputValid = false;
                            errorField = "'Cc:'";
                        }
                    } else if (mft == MailFieldType.BCC) {
                        inputData = mfc.getInput();
                        try {
                            InternetAddress.parse(inputData);
                            ms.setBCC(inputData);
                        } catch (AddressException e) {
                            inputValid = false;
                            errorField = "'Bcc:'";
                        }
                    } else if (mft == MailFieldType.FROM) {
                        inputData = mfc.getInput();
                        try {
                            // From needs at least 4 characters before parsing, so "a@b" is
                            // rejected while "a@bc" goes on to the format check.
                            if (inputData.length() < 4) {
                                throw new AddressException();
                            }
                            InternetAddress.parse(inputData);
                            ms.setFrom(inputData);
                        } catch (AddressException e) {
                            inputValid = false;
                            errorField = "'From:'";
                        }
                    } else if (mft == MailFieldType.SUBJECT) {
                        inputData = mfc.getInput();
                        ms.setSubject(inputData);
                    } else if (mft == MailFieldType.HOST) {
                        inputData = mfc.getInput();
                        // A host shorter than 4 characters, such as "mx", stops sending at once
                        // with its own message, even when address errors were found; "smtp"
                        // passes.
                        if (inputData.length() < 4) {
                            JOptionPane.showMessageDialog(GMailDialog.this,
                                "Please provide a proper SMTP email\n" +
                                "host to send the email through.",
                                "SMTP Host Missing",
                                JOptionPane.INFORMATION_MESSAGE);
                            return;
                        } else {
                            ms.setHost(inputData);
                        }
                    }
                }
                
                // Any address failure shows one message and sends nothing; the dialog and its
                // inputs remain for correction.
                if (!inputValid) {
                    JOptionPane.showMessageDialog(GMailDialog.this,
                        "The email address(es) provided in the\n" + errorField +
                        " field are not formatted properly.",
                        "Improper Email Address",
                        JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // if there is some data of their own to include, include it
                    String notes = notesContent.getText();
                    // An empty note leaves the MailSender message text unset.
                    if (notes.length() > 0) {
                        ms.setMsgText(notes);
                    }
                    
                    try {
                        // generate the message
                        ResultsDisplayArea rda = GeminiClient.getCurrentResultsArea();
                        ResultsSelectionManager selectionMgr = rda.getSelectionManager();
                        String html = null;
                        List results = rda.getAllResults();
                        // With the radio pair grouped, anything other than "All results" means
                        // only selected results are mailed.
                        boolean selectedOnly = !allResultsChoice.isSelected();
                        // get the search results
                        Iterator iter = results.iterator();
                        // Removes unselected entries in place through the iterator; removing
                        // through the list while iterating would raise
                        // ConcurrentModificationException.
                        while (iter.hasNext()) {
                            AddressData address = (AddressData) iter.next();
                            if (selectedOnly && !selectionMgr.isSelected(address)) {
                                iter.remove();
                            }
                        }
                        
                        // Plain text uses the plain-text email XSL, otherwise the display XSL
                        // yields HTML; plainText tells sendMail which kind of body it gets.
                        boolean plainText = !formatHTML.isSelected();
                        if (plainText) {
                            html = XMLIO.transformResults(results,
                                XMLIO.PLAIN_TEXT_EMAIL_XSL);
                        } else {
                            // generate the HTML version of the email
                            html = XMLIO.transformResults(results,
                                XMLIO.DEFAULT_DISPLAY_XSL);
                        }
                        ms.sendMail(html, plainText);
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(GMailDialog.this,
                            "The email could not be sent\n" +
                            "due to a network error.",
                            "Error",
                            JOptionPane.WARNING_MESSAGE);
                        // The stack trace is printed only in debug runs.
                        if (com.jallavan.Runtime.DEBUG) e.printStackTrace();
                        return;
                    }
                    JOptionPane.showMessageDialog(GMailDialog.this,
                        "Your email was sent successfully.",
                        "Success",
                        JOptionPane.INFORMATION_MESSAGE);
                    // clean up and leave
                    GMailDialog.this.dispose();
                }
            }
        });
        
        JPanel buttonsArea = new JPanel();
        buttonsArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonsArea.setLayout(new BoxLayout(buttonsArea, BoxLayout.X_AXIS));
        // The leading strut and glue push the three buttons to the right edge.
        buttonsArea.add(Box.createRigidArea(new Dimension(25, 1)));
        buttonsArea.add(Box.createHorizontalGlue());
        buttonsArea.add(clear);
        buttonsArea.add(Box.createRigidArea(new Dimension(4, 1)));
        buttonsArea.add(reset);
        buttonsArea.add(Box.createRigidArea(new Dimension(4, 1)));
        buttonsArea.add(send);
        buttonsArea.add(Box.createRigidArea(new Dimension(4, 1)));
        
        // lay it all out
        JPanel area = new JPanel();
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
        
        area.add(infoArea);
        // gap between info text & selection option
        area.add(Box.createRigidArea(new Dimension(1, 3)));
        area.add(choiceLabelArea);
        area.add(choiceRadioArea);
        // gap between selection option & user input
        area.add(Box.createRigidArea(new Dimension(1, 3)));
        
        // add them and install the shared button as the return-listeners
        for (int i = 0, boxCount = inputBoxes.size(); i < boxCount ; i++) {
            mfc = (MailFieldComponent) inputBoxes.get(i);
            mfc.attachListener(send);
            area.add(mfc);
            area.add(Box.createRigidArea(new Dimension(1, 3)));
        }
        
        area.add(formatArea);
        // gap between format & content
        area.add(Box.createRigidArea(new Dimension(1, 3)));
        area.add(notesLabelArea);
        area.add(notesContentArea);
        // gap between content & buttons
        area.add(Box.createRigidArea(new Dimension(1, 3)));
        area.add(buttonsArea);
        // bottom border as gap
        area.add(Box.createRigidArea(new Dimension(1, 3)));
        
        return area;
    }

    /**
     * Opens the dialog modally over parent. Both lists must be assigned before buildUI, which
     * reads their sizes, and a null list fails there.
     */
    protected GMailDialog(Frame parent, List allResults, List selectedResults) {
        super(parent, "Email Search Results", true);
        this.allResults = allResults;
        this.selectedResults = selectedResults;
        
        getContentPane().add(buildUI());
        
        // Sizes the dialog to the preferred sizes of the assembled rows.
        pack();
    }


}
