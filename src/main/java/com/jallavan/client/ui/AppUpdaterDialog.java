package com.jallavan.client.ui;

import com.jallavan.boot.JarClassLoader;
import com.jallavan.client.io.ApplicationUpdater;
import com.jallavan.gemini.client.GeminiClient;
import com.jallavan.util.MiscUtilities;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class AppUpdaterDialog extends JDialog
{
    /**
     * Hrefs embedded in the generated pages; the link listener compares the clicked link's
     * description against these strings to choose its action.
     */
    private static final String START_UPDATE = "updater://start";
    private static final String CLOSE_UPDATER = "updater://close";
    private static final String INSTALL_UPDATE = "updater://install";
    private static final String SHOW_REL_NOTES = "updater://relnotes";
    private static final String INSTALL_CONFIRMED = "updater://installConfirmed";
    private static final String QUIT_LNK = "updater://quit";

    /**
     * Closes the paragraph, body and html opened by getHeader; each full page builder appends it
     * last.
     */
    private final String FOOTER = "</p></body></html>";

    /**
     * Fetches the update spec and installs versions; created once in the constructor and shared by
     * every link action and by the progress window's cancel button.
     */
    final ApplicationUpdater _au;
    final String productName;
    /**
     * Version string of the running application, shown on the new-version page and parsed by
     * MiscUtilities.getVersionNumber for the comparison.
     */
    final String currentVersion;
    /**
     * Location passed to fetchUpdateSpec when a check starts.
     */
    final String updateUrl;
    /**
     * Owner frame; its size caps the scroll pane's preferred size and the dialog is centred on it.
     */
    private final JFrame parent;
    /**
     * The single pane that shows every page; created in initFields before buildUI configures it.
     */
    JEditorPane jep;
    /**
     * Newer version found by the last check, or null when none was found; read by the
     * release-notes, install and success steps.
     */
    ApplicationUpdater.Version version;

    /**
     * Turns the editor pane into a read-only HTML view with the link listener attached and loads
     * the welcome page. Closing through the window frame is disabled, so the dialog goes away only
     * through the Close, Cancel or Exit links or a cancelled install.
     */
    private final void buildUI()
    {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        final JPanel main = new JPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));

        jep.setContentType("text/html");
        jep.setEditable(false);
        jep.addHyperlinkListener(new UpdaterLinkListener());
        ((HTMLEditorKit)jep.getEditorKit()).setLinkCursor(new Cursor(Cursor.HAND_CURSOR));
        jep.setText(getInitMsg());
        JScrollPane scroll = new JScrollPane(jep);
        // Preferred size is 4/5 of the parent's width and 3/4 of its height, capped at 600 by 400:
        // a 1000x800 parent gives min(600, 800) by min(400, 600) = 600x400, while a 500x400 parent
        // gives 400x300.
        scroll.setPreferredSize(new Dimension(Math.min(600, parent.getWidth() * 4 / 5),
            Math.min(400, parent.getHeight() * 3 / 4)));
        main.add(scroll);

        getContentPane().add(main);
    }


    // -------------------------------------------------------------------------
    //  Various content-specific HTML display strings
    // -------------------------------------------------------------------------

    public void show()
    {
        // Sizes the dialog to the scroll pane's preferred size before centring it on the parent;
        // since the dialog is modal, the call to super.show() blocks the caller until the dialog
        // is disposed.
        pack();
        setLocationRelativeTo(parent);
        super.show();
    }


    /**
     * Waiting page offering only a Cancel link, which maps to the close command and disposes the
     * dialog.
     */
    public final String getVersionFileMsg()
    {
        return new StringBuffer()
            .append(getHeader())
            .append("Contacting Example Vendor to obtain version information.  Please wait...<BR><BR><center><a href=\"")
                .append(CLOSE_UPDATER)
                .append("\">Cancel</a></center>")
            .append(FOOTER)
            .toString();
    }


    /**
     * Error page for failures during the check or the install; a null error drops the
     * system-message sentence, otherwise the text is inserted as is into the HTML.
     */
    public final String getBadNetworkMsg(String error)
    {
        return new StringBuffer()
            .append(getHeader())
            .append("A network-related error has occurred; please check your " +
                "network connection, and try again later.")
            .append(error == null ? "" : new StringBuffer("<BR><BR>This error " +
                "was reported by your system:<BR>")
                .append(error).toString())
            .append("<BR><BR><center><a href=\"")
                .append(CLOSE_UPDATER)
                .append("\">Close Updater</a></center>")
            .append(FOOTER)
            .toString();
    }


    /**
     * Common page opening: a right-aligned title built from productName, then an open left-aligned
     * paragraph that FOOTER closes.
     */
    private final String getHeader()
    {
        return new StringBuffer()
            .append("<html><body bgcolor=\"#ffffff\"><div align=\"right\"><B><font size=\"+2\" color=\"#ffb371\">")
            .append(productName)
            .append(" Application Updater<br></font><font color=\"#626262\">Example Vendor Corp.</font></B></div><div align=\"left\"><p>")
            .toString();
    }

    /**
     * First page, loaded by buildUI; its Check for Updates link starts the version check and the
     * other link closes the dialog.
     */
    public final String getInitMsg()
    {
        return new StringBuffer()
            .append(getHeader())
            .append("Welcome to the ").append(productName)
                .append(" Application Updater. This utility will allow you " +
                    "to easily check for any available updates for ")
                .append(productName).append(", view release notes, and " +
                    "automatically install available updates if you so " +
                    "desire. Please note that this updater will only " +
                    "detect and install updates for the major version that " +
                    "you are using (i.e. if you are using v1.x, this updater " +
                    "will not attempt to install any update from the v2.x " +
                    "series, etc).<BR><BR>To check for ")
                .append(productName).append(" updates, click below.")
            .append("<BR><BR><center><a href=\"")
                .append(START_UPDATE)
                .append("\">Check for Updates</a>")
            .append("&nbsp;&nbsp;&nbsp;&nbsp;")
                .append("<a href=\"")
                .append(CLOSE_UPDATER)
                .append("\">Close Updater</a></center>")
            .append(FOOTER)
            .toString();
    }


    /**
     * Shown when getNewerVersion returns null, meaning no newer version was found.
     */
    public final String getAlreadyCurrentMsg()
    {
        return new StringBuffer().append(getHeader())
            .append("You are already using the most current version of ")
                .append(productName).append(". Remember to check for " +
                    "updates often, so you can be on top of the newest " +
                    "features and fixes for your copy of ")
                .append(productName).append(".<BR><BR><center>"
                    + "<a href=\"").append(CLOSE_UPDATER).append("\">"
                    + "Close Updater</a></center>")
            .append(FOOTER)
            .toString();
    }


    /**
     * Shown when a newer version exists but isInstallable is false; it offers no install link,
     * only an external download link and Close.
     */
    public final String getUninstallableMsg(String ver)
    {
        return new StringBuffer().append(getHeader())
            .append("Version ").append(ver).append(" of ")
            .append(productName)
            .append(" is currently available, but your installation "
                + "of ")
            .append(productName)
                .append(" cannot be upgraded to that version.  "
                + "You may download version ")
                .append(ver)
                .append(" from <a href=\"http://www.vendor.example\">"
                + "Example Vendor's website</a>.<BR><BR><center>"
                + "<a href=\"").append(CLOSE_UPDATER).append("\">"
                + "Close Updater</a></center>")
            .append(FOOTER)
            .toString();
    }


    /**
     * Shown for an installable newer version, listing the new and current version strings above
     * the release-notes, install and close links.
     */
    public final String getNewVersionMsg(String v)
    {
        return new StringBuffer().append(getHeader())
            .append("An update to ").append(productName)
            .append(" is available now:<BR><BR>"
                + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;New Version: ")
                .append(v)
            .append("<BR>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Your Version: ")
            .append(currentVersion).append("<BR><BR>")
            .append(getInProgressLinks())
            .append(FOOTER)
            .toString();
    }


    /**
     * Link row shared by the new-version and release-notes pages, so the user can move between
     * them and start installing from either.
     */
    public final String getInProgressLinks() {
        return "<BR><BR><center>"
            + "<a href=\"" + SHOW_REL_NOTES + "\">"
                + "Read Release Notes"
                + "</a>&nbsp;&nbsp;&nbsp;&nbsp;"
            + "<a href=\"" + INSTALL_UPDATE + "\">"
                + "Install the Update"
                + "</a>&nbsp;&nbsp;&nbsp;&nbsp;"
            + "<a href=\"" + CLOSE_UPDATER + "\">"
                + "Close Updater</a></center>";
    }


    /**
     * Shown while installVersion runs; it has no links, so the only control during the install is
     * the progress window's Cancel button.
     */
    public final String getInstallProgressMsg()
    {
        return new StringBuffer().append(getHeader())
            .append("Installing update, please wait . . . .")
            .append(FOOTER)
            .toString();
    }


    /**
     * Wraps the version's message, inserted as HTML, and adds the same link row as the new-version
     * page.
     */
    public final String getReleaseNotes(String s)
    {
        return new StringBuffer().append(getHeader()).append(s)
            .append("<P>")
            .append(getInProgressLinks())
            .append(FOOTER)
            .toString();
    }


    /**
     * Shown by the link thread before it contacts the update source; Cancel maps to the close
     * command, which disposes the dialog but does not stop the check thread.
     */
    public final String getVersionCheckMsg() {
        return new StringBuffer()
            .append(getHeader())
            .append("Checking for new version . . . .<BR><BR>"
                + "<center><a href=\"")
                .append(CLOSE_UPDATER)
                .append("\">Cancel</a></center>")
            .append(FOOTER)
            .toString();
    }


    /**
     * Confirmation step between Install the Update and the actual install; Continue leads to the
     * install command, Cancel closes the updater.
     */
    public final String getInstallConfirmationMsg()
    {
        return new StringBuffer()
            .append(getHeader())
            .append(productName).append(" will need to be shut down " +
                "immediately after the update is installed, which " +
                "means that continuing now will prevent you from " +
                "using ")
                .append(productName)
                .append(" until the update installation is complete.<BR><BR>"
                + "<center>"
                + "<a href=\"" + INSTALL_CONFIRMED + "\">"
                    + "Continue Installation</a>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "<a href=\"" + CLOSE_UPDATER + "\">"
                    + "Cancel Installation</a></center>")
            .append(FOOTER)
            .toString();
    }


    /**
     * Final page after a successful install; its only link exits the JVM through the quit command.
     */
    public final String getSuccessMsg(String ver)
    {
        return new StringBuffer().append(getHeader())
            .append("Your installation of ").append(productName)
            .append(" has been successfully updated to version ")
            .append(ver)
            .append(".  ").append(productName)
                .append(" must now be restarted.<BR><BR>"
                + "<center><a href=\"").append(QUIT_LNK).append("\">"
                + "Exit</a>")
            .append(FOOTER)
            .toString();
    }


    /**
     * Builds the failure page for an install that raised IllegalStateException. quit selects both
     * the sentence and the link: true tells the user to restart and offers Exit, false says the
     * application can go on and offers Close Updater.
     */
    public final String getFailedTransactionMsg(String error, boolean quit)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(getHeader());
        sb.append("A local file-related error has occurred while " +
            "installing updated components.  ");

        if (quit)
            sb.append(new StringBuffer("The nature of this error is such "
                    + "that you must restart ").append(productName).append(" "
                    + "at this time.").toString());
        else
            sb.append(new StringBuffer("While the update did not "
                    + "succeed, you should be able to continue using ")
                .append(productName).append(" without restarting it.").toString());
        // The error is put in italics as raw HTML; null leaves that part out.
        if (error != null)
        {
            sb.append("<BR><BR>This error was reported by your system:<BR><i>");
            sb.append(error);
            sb.append("</i>");
        }
        sb.append("<BR><BR><center><a href=\"");
        if (quit)
            sb.append(QUIT_LNK).append("\">Exit</a></center>");
        else
            sb.append(CLOSE_UPDATER).append("\">Close Updater</a></center>");

        sb.append(FOOTER);

        return sb.toString();
    }

    
    /**
     * Dispatches clicked links. Each activation runs on a fresh thread, so the network check and
     * the install do not block the event dispatch thread while they wait.
     */
    class UpdaterLinkListener implements HyperlinkListener
    {
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only clicks are handled; hover enter and exit events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
                // Links that carry a URL are handed to the platform's opener; every link is then
                // matched by its description against the command strings below, and one that
                // matches none of them does nothing more.
                if (e.getURL() != null)
                    GeminiClient.CURRENT_PLATFORM.openLink(e.getDescription());

                final String s = e.getDescription();

                Thread t = new Thread() {
                    public final void run()
                    {
                        // Check flow: show the waiting page, fetch the spec, ask for a version
                        // newer than the parsed current one, then show the up-to-date,
                        // uninstallable or new-version page. Any exception from these steps ends
                        // on the network-error page with its message.
                        if (s.equals(START_UPDATE))
                        {
                            jep.setText(getVersionCheckMsg());

                            try
                            {
                                _au.fetchUpdateSpec(updateUrl, productName);

                                version = _au.getNewerVersion(
                                    MiscUtilities.getVersionNumber(currentVersion));

                                if (version == null)
                                    jep.setText(getAlreadyCurrentMsg());
                                else {
                                    if (!version.isInstallable())
                                        jep.setText(getUninstallableMsg(version.getVersionStr()));
                                    else {
                                        jep.setText(getNewVersionMsg(version.getVersionStr()));
                                    }
                                }
                            }
                            catch (Exception e) {
                                jep.setText(getBadNetworkMsg(e.getMessage()));
                            }
                        }
                        else if (s.equals(CLOSE_UPDATER))
                        {
                            dispose();
                        }
                        else if (s.equals(SHOW_REL_NOTES))
                        {
                            // Uses the version stored by the most recent check.
                            jep.setText(getReleaseNotes(version.getMessage()));
                        }
                        else if (s.equals(INSTALL_UPDATE))
                        {
                            jep.setText(getInstallConfirmationMsg());
                        }
                        else if (s.equals(QUIT_LNK))
                        {
                            // Ends the whole JVM, not just the dialog; this link appears only on
                            // pages that tell the user the application must be restarted.
                            System.exit(0);
                        }
                        else if (s.equals(INSTALL_CONFIRMED))
                        {
                            // Zap up a progress dialog and begin the installation
                            InstallMonitor dlg = new InstallMonitor(
                                AppUpdaterDialog.this, _au);

                            // The monitor is not modal, so show returns at once and this thread
                            // goes on to installVersion, which reports progress to the monitor.
                            dlg.pack();
                            dlg.setLocationRelativeTo(AppUpdaterDialog.this);
                            dlg.show();

                            String msg;

                            try {
                                jep.setText(getInstallProgressMsg());
                                _au.installVersion(version, dlg);
                                
                                // The monitor's Cancel button calls cancel on the updater and
                                // disposes the monitor; in that case the updater dialog closes
                                // without showing a result page.
                                if (_au.wasCancelled())
                                {
                                    dispose();
                                    return;
                                }

                                msg = getSuccessMsg(version.getVersionStr());
                            }
                            catch (IOException ioe) {
                                if (com.jallavan.Runtime.DEBUG)
                                    ioe.printStackTrace();
                                // Transfer failures are reported on the network-error page with
                                // the exception's message.
                                msg = getBadNetworkMsg(ioe.getMessage());
                            }
                            catch (IllegalStateException rise) {
                                // IllegalStateException is treated as a local file failure. When
                                // the class loader that loaded this class is not active it is
                                // re-initialised; if that fails the user must restart, so quit is
                                // set and the loader's message is appended to the original one.
                                boolean quit = false;
                                msg = rise.getMessage();
                                if (com.jallavan.Runtime.DEBUG)
                                    rise.printStackTrace();

                                // The cast expects this class to have been loaded by
                                // JarClassLoader; any other loader makes it throw
                                // ClassCastException.
                                JarClassLoader ucl =
                                    (JarClassLoader)getClass().getClassLoader();

                                if (!ucl.isActive()) {
                                    try {
                                        ucl.init(true);
                                    }
                                    catch (Exception ex) {
                                        if (com.jallavan.Runtime.DEBUG)
                                            ex.printStackTrace();
                                        quit = true;
                                        msg = new StringBuffer().append(msg)
                                            .append("<BR>")
                                            .append(ex.getMessage()).toString();
                                    }
                                }
                                msg = getFailedTransactionMsg(msg, quit);
                            }

                            // Result page for success, network error or failed transaction.
                            jep.setText(msg);
                            // The progress dialog is removed only after the result page has been
                            // set, its looping bar stopped.
                            if (dlg.updateLabelTimer != null) dlg.updateLabelTimer.stop();
                            dlg.dispose();
                        }
                    }
                };
                t.start();
            }
        }

        /**
         * Private constructor; the dialog creates its single listener in buildUI.
         */
        private UpdaterLinkListener()
        {
        }
    }


    /**
     * Non-modal progress window owned by the updater dialog and fed by the updater's progress
     * callback. During the fetch phase it shows a component count, a percentage bar and a size
     * caption; on the first update-phase call it switches to a looping bar driven by a Swing
     * timer.
     */
    final class InstallMonitor
        extends JDialog implements ApplicationUpdater.ProgressListener
    {
        private final String FETCH_STR = "Downloading components: ";
        private final String UPDATE_STR = "Updating components . . .";

        /**
         * Same updater as the dialog's; the cancel button calls cancel on it.
         */
        private final ApplicationUpdater au;

        private JProgressBar minorPb;
        private JLabel majorLabel;
        private JButton cancel;
        private JLabel capLabel;

        /**
         * Created on the first update-phase callback and never reset, so the loop starts only
         * once; the link thread stops it before disposing the monitor.
         */
        private Timer updateLabelTimer;
        
        public InstallMonitor(JDialog parent, ApplicationUpdater au)
        {
            super(parent, "Installation Progress", false);
            this.au = au;
            buildUI();
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }

        /**
         * minComp and minCnt are kilobytes of the current item. The percentage multiplies before
         * dividing so integer math keeps precision: minComp 150 of minCnt 600 gives 15000 / 600 =
         * 25, shown on the bar and in the caption as "item: 150K of 600K (25%)".
         */
        public final void updateProgress(int phase, int majCnt, int majComp,
            int minCnt, int minComp, String itemName)
        {
            // phase 0: fetching components, phase 1: updating components
            if (phase == PHASE_FETCH)
            {
                // The heading reads e.g. "Downloading components: (2 of 5)" for majComp 2 and
                // majCnt 5.
                majorLabel.setText(new StringBuffer(FETCH_STR)
                    .append('(').append(majComp).append(" of ")
                    .append(majCnt).append(')').toString());
                minorPb.setValue (100 * minComp/minCnt);
                capLabel.setText(new StringBuffer().append(itemName).append(": ")
                    .append(minComp).append("K of ").append(minCnt)
                    .append("K (").append (100 * minComp/minCnt)
                    .append("%)").toString());
            }
            else if (phase == PHASE_UPDATE)
            {
                // On entering the update phase the cancel button is disabled and the size caption
                // hidden before the looping bar starts.
                if (updateLabelTimer == null) {
                    majorLabel.setText(UPDATE_STR);
                    cancel.setEnabled(false);
                    capLabel.setVisible(false);
                    // Every 30 ms the bar advances by one, wrapping from 100 back to 1, so a full
                    // sweep takes about 100 x 30 ms = 3 seconds.
                    updateLabelTimer = new Timer(30, new ActionListener() {
                        int cnt = 1;

                        public final void actionPerformed(ActionEvent e)
                        {
                            minorPb.setValue(cnt);
                            // cnt is compared before it is incremented, so after showing 100 the
                            // next tick shows 1.
                            if (cnt++ == 100) cnt = 1;
                        }
                    });

                    updateLabelTimer.setInitialDelay(0);
                    updateLabelTimer.setRepeats(true);
                    updateLabelTimer.start();
                }
            }
        }

        /**
         * Left column holds the heading label, the bar and the centred caption; the cancel button
         * sits to its right after a 5-pixel gap.
         */
        private final void buildUI() {

            final JPanel main = UITools.createMainBorderedPanel();
            main.setLayout(new BoxLayout(main, BoxLayout.X_AXIS));

            JPanel lPanel, headPanel;

            headPanel = new JPanel();
            headPanel.setLayout(new BoxLayout(headPanel, BoxLayout.X_AXIS));
            headPanel.add(majorLabel = new LeftJLabel(FETCH_STR + "(0 of 0)"));
            lPanel = new JPanel();
            lPanel.setLayout(new BoxLayout(lPanel, BoxLayout.Y_AXIS));
            lPanel.add(headPanel);

            minorPb = new JProgressBar(0, 100);
            // Fixed 175-pixel width keeps the bar from stretching; the height stays the bar's
            // default.
            minorPb.setPreferredSize(new Dimension(175,
                minorPb.getPreferredSize().height));
            lPanel.add(minorPb);
            main.add(lPanel);

            JPanel capPanel = new JPanel();
            capPanel.setLayout(new BoxLayout(capPanel, BoxLayout.X_AXIS));
            // A single space gives the caption its height before any progress text arrives.
            capLabel = new JLabel(" ");
            Font tmp = capLabel.getFont();
            // Caption font is two points smaller than the default label font.
            capLabel.setFont(new Font(tmp.getName(), tmp.getStyle(),
                tmp.getSize() - 2));
            capPanel.add(Box.createHorizontalGlue());
            capPanel.add(capLabel);
            capPanel.add(Box.createHorizontalGlue());

            lPanel.add(capPanel);

            cancel = new JButton("Cancel");
            // Asks the updater to stop and closes the monitor; the link thread checks wasCancelled
            // after installVersion returns.
            cancel.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e)
                {
                    au.cancel();
                    dispose();
                }
            });

            main.add(Box.createHorizontalStrut(5));
            main.add(cancel);

            getContentPane().add(main);
            setResizable(false);
        }
    }


    /**
     * Creates the editor pane; the constructor calls it before buildUI, which configures this
     * pane.
     */
    private final void initFields()
    {
        jep = new JEditorPane();
    }


    /**
     * Builds a modal dialog titled with the product name. The fields are set before buildUI
     * because getInitMsg reads productName and the pane's size is derived from parent.
     */
    public AppUpdaterDialog(JFrame parent, String updateUrl, String productName,
        String currentVersion)
    {
        super(parent, new StringBuffer().append(productName)
            .append(" Application Updater").toString(), true);
        initFields();
        this.parent = parent;
        this.updateUrl = updateUrl;
        this.currentVersion = currentVersion;
        this.productName = productName;

        _au = new ApplicationUpdater();
        buildUI();
    }
}
