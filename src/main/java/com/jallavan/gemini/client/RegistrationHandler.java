/*
 * Decides at startup whether the program runs as a paid copy, a trial (demo) copy or an expired
 * trial, and shows the matching notice. processRegistration reads the stored serial number and
 * checks it with validateSerialNumber, a checksum over three letters and three three-digit groups;
 * if that fails it falls back to the launch count read once from GPreferences. The three outcomes
 * are shared singleton Registration objects, and showMessage on one of them can open a modal form
 * that checks a typed serial on each key release and saves it. generateSerialNumber builds serials
 * that satisfy the same checksum, and main mass-tests that pairing.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.gemini.FileIOException;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.Logger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class RegistrationHandler {
    private RegistrationHandler() {}

    /**
     * Returns the shared PAID instance, after storing the serial on it, when the saved serial
     * passes the checksum. Otherwise a launch count of zero or more still gives DEMO, and only a
     * negative count gives SORRY.
     */
    public static final Registration processRegistration() {
        String serNum = com.jallavan.gemini.GPreferences.getSerialNumber();
        if (validateSerialNumber(serNum)) {
            Registration.PAID.setSerialNumber(serNum);
            return Registration.PAID;
        }
        else {
            //if within the allowed launches for the demo version
            if (Registration.LAUNCH_COUNT > -1) {
                return Registration.DEMO;
            }
            else return Registration.SORRY;
        }
    }

    /**
     * A serial is 14 characters with hyphens at index 4 and 9, for example "A123-B456-C789"; any
     * non-numeric digit group makes parseInt throw, which is reported as invalid.
     */
    static final boolean validateSerialNumber(String s) {
        if (s == null) return false;
        boolean status = false;
        try {
            if (s.length() == 14 &&
                s.indexOf("-") == 4 &&
                s.lastIndexOf("-") == 9) {
                // Twice the sum of the character codes at 0, 5 and 10; for 'A', 'B', 'C' this is 2
                // * (65 + 66 + 67) = 396, so the digit groups must then contribute exactly 947 -
                // 396 = 551.
                int charTotal = (int)(2 * (s.charAt(0) + s.charAt(5) + s.charAt(10)));
                // Only the first group is reduced mod 74 and the second mod 194; the third group,
                // everything after index 10, is taken whole.
                int numTotal = (int)(Integer.parseInt(s.substring(1, 4)) % 74 -
                                     Integer.parseInt(s.substring(6, 9)) % 194 +
                                     Integer.parseInt(s.substring(11)));
                if (charTotal + numTotal == 947) {
                    status = true;
                }
            }
        }
        catch (NumberFormatException nfe) { return false; }
        return status;
    }

    /**
     * The same seed always yields the same serial, because all choices come from one Random seeded
     * with it and drawn in a fixed order.
     */
    private static final String generateSerialNumber(int seed) {
        final int range = 314;
        Random rnd = new Random(seed);
        // Each letter is a char code from 65 to 90 inclusive, the uppercase ASCII letters, so the
        // doubled letter sum lies between 390 and 540.
        int fChar = getRange(rnd, 65, 90);
        int sChar = getRange(rnd, 65, 90);
        int tChar = getRange(rnd, 65, 90);
        // Both groups fall in 0..313 and are zero-padded below, so each fills exactly three
        // digits.
        int first = rnd.nextInt(range);
        int second = rnd.nextInt(range);
        // Solves the validator's equation for the last group; with first % 74 in 0..73, second %
        // 194 in 0..193 and the letter term in 390..540, the result always lies in 334..750, so it
        // is positive and three digits wide.
        int third = 947 - (first % 74 - second % 194 + fChar * 2 + sChar * 2 + tChar * 2);

        String f = Integer.toString(first);
        String s = Integer.toString(second);
        String t = Integer.toString(third);
        while (f.length() < 3) f = new StringBuffer("0").append(f).toString();
        while (s.length() < 3) s = new StringBuffer("0").append(s).toString();
        while (t.length() < 3) t = new StringBuffer("0").append(t).toString();
        // Assembles letter, group, hyphen three times, which puts the hyphens at index 4 and 9 and
        // gives the 14 characters validateSerialNumber expects.
        String serial = new StringBuffer().append((char)fChar).append(f).
                append('-').
                append((char)sChar).append(s).
                append('-').
                append((char)tChar).append(t).toString();
        return serial;
    }

    /**
     * Returns a value from lo to hi, both inclusive. The full int range is handled separately
     * because hi - lo + 1 would overflow there.
     */
    public static final int getRange(Random rn, int lo, int hi) {
	if (lo > hi) throw new IllegalArgumentException("lo > hi");
	if (lo == Integer.MIN_VALUE && hi == Integer.MAX_VALUE)
	    return rn.nextInt();
	else
	    return rn.nextInt((hi - lo) + 1) + lo;
    }

    /**
     * With any argument, prints the serial for one fixed seed and exits. Without arguments, it
     * generates serials for seeds 0 to 1,999,999, checks each against the validator and against
     * every earlier one, and writes them one per line to ../numbers.txt. The first failure stops
     * the JVM.
     */
    public static final void main(String[] argv) {
        if (argv.length > 0) {
            System.out.println(generateSerialNumber(45632));
            System.exit(0);
        }
        
        try {
            FileOutputStream f = new FileOutputStream(new File("../numbers.txt"));
            byte[] linefeed = "\n".getBytes();
            ArrayList numbers = new ArrayList();
            for (int i = 0; i < 2000000; i++) {
                if (i % 10000 == 0 && com.jallavan.Runtime.DEBUG) Logger.log(0, new StringBuffer("***** ").append(i).toString());
                String s = generateSerialNumber(i);
                boolean b = validateSerialNumber(s);
                if (!b) {
                    if (com.jallavan.Runtime.DEBUG) Logger.log(0, "NOT VALIDATED!");
                    System.exit(0);
                }
                if (numbers.contains(s)) {
                    if (com.jallavan.Runtime.DEBUG) Logger.log(0, "DUPLICATE!");
                    System.exit(0);
                }
                else {
                    numbers.add(s);
                    f.write(s.getBytes());
                    f.write(linefeed);
                }
            }
            f.flush();
            f.close();
        }
        catch (IOException ioe) {
        }
    }

    /**
     * The three possible states, each holding the notice text and title it shows. Instances are
     * only made inside this class, so callers can compare them with ==.
     */
    public static class Registration {
        /**
         * PAID is one shared instance, so the serial number set on it is visible to every holder
         * of PAID.
         */
        public static final Registration PAID = new Registration("paid", "");

        /**
         * Must stay above DEMO. Static fields initialise in source order, and DEMO's message
         * embeds this count; if DEMO came first, the message would read the default 0.
         */
        public static final int LAUNCH_COUNT = GPreferences.getLaunchCount();
        public static final Registration DEMO = new Registration("Thank you for trying Gemini UDS!\n"+
                                                                "This version of Gemini is in Trial mode, which means:\n\n"+
                                                                "1. You may perform a maximum of only three searches each\n"+
                                                                "time you use Gemini UDS.\n\n"+
                                                                "2. You will be able to start Gemini only "+LAUNCH_COUNT+" more times.\n\n"+
                                                                "3. You will be limited to using a maximum of four iterations\n"+
                                                                "within the Localized Webcrawling process for your searches.\n\n"+
                                                                "To remove these limitations, you must purchase Gemini UDS\n" +
                                                                "through the Example Software Systems online store, (at\n" +
                                                                "http://www.vendor.example) and enter your serial number in\n" +
                                                                "the registration window.\n\n"+
                                                                "If you have already purchased Gemini UDS, click on the\n"+
                                                                "appropriate button below to open the registration window.",
                                                "Trial Version Notice");
        public static final Registration SORRY = new Registration("This trial copy of Gemini UDS has been launched more than 25 times,\n"+
                                                                "and has expired. If you found Gemini to be useful, please consider\n"+
                                                                "purchasing a full copy at the Example Software Systems online\n"+
                                                                "store, at http://www.vendor.example.\n\n"+
                                                                "If you have purchased a serial number for Gemini UDS, please click\n"+
                                                                "the appropriate button below to enter it and unlock this copy for\n"+
                                                                "unrestricted use.",
                                                                "Gemini UDS Trial Expired");

        private final String usrMsg;
        private final String title;
        private String serialNumber;

        public void setSerialNumber(String s) {
            serialNumber = s;
        }
        public String getSerialNumber() {
            return serialNumber;
        }

        private Registration(String usrMsg, String title) {
            this.usrMsg = usrMsg;
            this.title = title;
        }

        /**
         * Blocks until the user picks an option, because createDialog returns a modal dialog.
         * Closing the notice without a button returns a non-String value, so nothing further
         * happens.
         */
        public void showMessage() {
            final JOptionPane reg = new JOptionPane(usrMsg);
            reg.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            Object[] choices = {"OK", "Enter Serial Number"};
            reg.setOptions(choices);
            reg.setInitialSelectionValue("OK");
            reg.setInitialValue("OK");

            JDialog d = reg.createDialog(GeminiClient.getGemini().getGMainFrame(), title);
            d.setLocationRelativeTo(GeminiClient.getGemini().getGMainFrame());
            d.show();

            Object choiceObj = reg.getValue();
            if (choiceObj instanceof String) {
                final String ch = (String)choiceObj;
                // Final copies are needed so the anonymous listeners below can refer to the
                // dialogs.
                final JDialog d2 = d;
                // For an expired copy, accepting the notice ends the program.
                if (ch.equals("OK") && this == SORRY) System.exit(0);
                else if (ch.equals("Enter Serial Number")) {
                    // Modal dialog: show() at the end does not return until it is disposed.
                    final JDialog regd = new JDialog(GeminiClient.getGemini().getGMainFrame(), "Enter Registration Info", true);
                    final LeftJLabel goodNumber = new LeftJLabel("Number Validated");
                    goodNumber.setVisible(false);
                    final LeftTextField name = new LeftTextField(30);
                    final LeftTextField company = new LeftTextField(30);
                    final LeftTextField number = new LeftTextField(10);
                    LeftJLabel nameL = new LeftJLabel("Name: ");
                    LeftJLabel companyL = new LeftJLabel("Company/School: ");
                    LeftJLabel numberL = new LeftJLabel("Serial Number: ");
                    JButton cancel = new JButton("Cancel");
                    cancel.setAlignmentX(Component.LEFT_ALIGNMENT);
                    cancel.addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent e) {
                                regd.dispose();
                                // Cancelling also ends the program when the notice was the expired
                                // one.
                                if (Registration.this == SORRY) System.exit(0);
                            }
                        });
                    final JButton accept = new JButton("Save Registration");
                    accept.setAlignmentX(Component.LEFT_ALIGNMENT);
                    // Disabled until the key listener below sees a serial that passes
                    // validateSerialNumber.
                    accept.setEnabled(false);
                    accept.addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent e) {
                                try {
                                    // Saves exactly what is in the fields at click time. Both
                                    // dialogs are disposed only when the save does not throw, so
                                    // on a FileIOException the form stays open as the parent of
                                    // the warning.
                                    GPreferences.saveRegistration(number.getText(),
                                                                     name.getText(),
                                                                     company.getText());
                                    regd.dispose();
                                    d2.dispose();
                                    // The thank-you message and the switch of
                                    // GeminiClient.REG_TYPE to PAID run later on the event thread,
                                    // after this handler returns.
                                    SwingUtilities.invokeLater(new Runnable() {
                                            public final void run() {
                                                JOptionPane.showMessageDialog(d2, "Your registration information has been saved, and\nall demonstration-version limits have been removed.\n\nThank you for purchasing Gemini UDS!", "Thank You!", JOptionPane.INFORMATION_MESSAGE);
                                                GeminiClient.REG_TYPE = RegistrationHandler.Registration.PAID;
                                            }});
                                }
                                catch (final FileIOException err) {
                                    if (com.jallavan.Runtime.DEBUG) err.printStackTrace();
                                    SwingUtilities.invokeLater(new Runnable() {
                                            public final void run() {
                                                JOptionPane.showMessageDialog(regd, "An error occurred trying to save your\nregistration information.", "I/O Error", JOptionPane.WARNING_MESSAGE);
                                            }
                                        });
                                }
                            }
                        });
                    // Re-checks the whole field on every key release, so the button and the
                    // "Number Validated" label follow each edit, including deletions.
                    number.addKeyListener(new KeyAdapter() {
                            public final void keyReleased(KeyEvent e) {
                                if (RegistrationHandler.validateSerialNumber(number.getText())) {
                                    accept.setEnabled(true);
                                    goodNumber.setVisible(true);
                                }
                                else {
                                    accept.setEnabled(false);
                                    goodNumber.setVisible(false);
                                }
                            }
                        });
                    JPanel nameArea = new JPanel();
                    nameArea.setLayout(new BoxLayout(nameArea, BoxLayout.X_AXIS));
                    nameArea.setAlignmentX(Component.LEFT_ALIGNMENT);
                    nameArea.add(nameL);
                    nameArea.add(name);
                    nameArea.add(Box.createRigidArea(new Dimension(5, 1)));
                    nameArea.add(Box.createHorizontalGlue());
                    JPanel companyArea = new JPanel();
                    companyArea.setLayout(new BoxLayout(companyArea, BoxLayout.X_AXIS));
                    companyArea.setAlignmentX(Component.LEFT_ALIGNMENT);
                    companyArea.add(companyL);
                    companyArea.add(company);
                    companyArea.add(Box.createRigidArea(new Dimension(5, 1)));
                    companyArea.add(Box.createHorizontalGlue());
                    JPanel numberArea = new JPanel();
                    numberArea.setLayout(new BoxLayout(numberArea, BoxLayout.X_AXIS));
                    numberArea.setAlignmentX(Component.LEFT_ALIGNMENT);
                    numberArea.add(numberL);
                    numberArea.add(number);
                    numberArea.add(Box.createRigidArea(new Dimension(5, 1)));
                    numberArea.add(goodNumber);
                    numberArea.add(Box.createRigidArea(new Dimension(5, 1)));
                    numberArea.add(Box.createHorizontalGlue());

                    ArrayList al = new ArrayList();
                    al.add(nameArea);
                    al.add(companyArea);
                    al.add(numberArea);
                    // The three rows are passed together to GSwingUtilities.alignXBoxContainers
                    // before the leading gaps below are inserted, so that call sees the rows
                    // without them.
                    GSwingUtilities.alignXBoxContainers(al);

                    JPanel buttonArea = new JPanel();
                    buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.X_AXIS));
                    buttonArea.setAlignmentX(Component.LEFT_ALIGNMENT);
                    buttonArea.add(Box.createHorizontalGlue());
                    buttonArea.add(cancel);
                    buttonArea.add(Box.createRigidArea(new Dimension(5, 1)));
                    buttonArea.add(accept);
                    buttonArea.add(Box.createRigidArea(new Dimension(5, 1)));
                    buttonArea.add(Box.createHorizontalGlue());


                    // Inserting at index 0 puts a 5-pixel gap before each row's label.
                    nameArea.add(Box.createRigidArea(new Dimension(5, 1)), 0);
                    companyArea.add(Box.createRigidArea(new Dimension(5, 1)), 0);
                    numberArea.add(Box.createRigidArea(new Dimension(5, 1)), 0);

                    Container c = regd.getContentPane();
                    // Vertical stack of the three rows and the buttons, each separated by a
                    // 5-pixel gap.
                    c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
                    c.add(Box.createRigidArea(new Dimension(1, 5)));
                    c.add(nameArea);
                    c.add(Box.createRigidArea(new Dimension(1, 5)));
                    c.add(companyArea);
                    c.add(Box.createRigidArea(new Dimension(1, 5)));
                    c.add(numberArea);
                    c.add(Box.createRigidArea(new Dimension(1, 5)));
                    c.add(buttonArea);
                    c.add(Box.createRigidArea(new Dimension(1, 5)));
                    regd.setResizable(false);
                    // pack comes before setLocationRelativeTo so the centring uses the dialog's
                    // final size.
                    regd.pack();
                    regd.setLocationRelativeTo(GeminiClient.getGemini().getGMainFrame());
                    regd.show();
                }
            }
        }
    }
}
