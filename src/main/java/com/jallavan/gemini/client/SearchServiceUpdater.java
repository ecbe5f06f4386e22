/*
 * Checks an update server for new and repaired search-service specifications and installs the ones
 * the user picks. A dialog created by beginUpdateProcess asks whether to run. Its Run button
 * builds an XML request with buildUpdateRequest and posts it on a background thread through
 * getUpdate, which turns the reply into an SSUpdateResult via parseResult and parseService.
 * resultReceived splits the offered services into fixes and new ones and opens a selection dialog,
 * whose Install button hands the chosen entries to installServices. That method downloads each
 * spec with getURLContent and stores it with writeSpecFile in the services folder, while the
 * parent window in parentFrame owns both dialogs and GPreferences keeps the last-update times
 * between runs.
 */
package com.jallavan.gemini.client;

import com.jallavan.Runtime;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.URLConnContainer;
import com.jallavan.gemini.XMLIO;
import com.jallavan.io.CommonOps;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The only instance state is the parent window, and every server and file step is done by the
 * methods below, so one updater can serve repeated runs.
 */
public class SearchServiceUpdater {

    /**
     * Address that the frame's network thread posts the update request to. It is static and not
     * final, so assigning it before an update starts changes the server used by every updater.
     */
    public static String defaultServerURL =
                                   "http://updates.example/home/servlet/SSUpdater";
    /**
     * Holds either a JFrame or a JDialog, as set by the two constructors. beginUpdateProcess and
     * showInstallOK choose their cast by instanceof, and both dialogs are positioned relative to
     * it.
     */
    private Container parentFrame;

    /**
     * Begin the update process.
     *
     * @param time A long indicating the system time associated with the
     *             last update of search services from a server. A negative
     *             value uses the stored time of the last update.
     */
    public synchronized void beginUpdateProcess(long time) {
        // The new SSUpdaterFrame builds and shows itself inside its constructor, so the reference
        // is not kept.
        if (parentFrame instanceof JFrame)
            new SSUpdaterFrame(this, (JFrame)parentFrame, time);
        else
            new SSUpdaterFrame(this, (JDialog)parentFrame, time);
    }

    public synchronized void beginUpdateProcess() {
        // A negative time makes the frame read the stored time of the last update from
        // GPreferences instead.
        beginUpdateProcess(-1);
    }


    /**
     * Requests an update from the update server: the request is POSTed to
     * the server and its reply is handed to parseResult.
     *
     * @param updateURL The address of the update server.
     * @param updateRequest The request to send.
     * @return SSUpdateResult containing the result of the update request.
     */
    public final SSUpdateResult getUpdate(String updateURL, String updateRequest) {
        URL url;
        URLConnection connection;
        StringBuffer responseBuffer;
        BufferedReader recBR;
        String line;

        // Each stage maps its failure to its own status, so the caller never sees an exception: a
        // malformed address gives BAD_URL, failure to open or write gives NO_CONNECT, and failure
        // while reading gives GARBLED_REPLY.
        try {
            url = new URL(updateURL);
        } catch (MalformedURLException mue) {
            if (Runtime.DEBUG)
                Logger.log(1, "Bad URL");
            return new SSUpdateResult(SSUpdateResult.BAD_URL, "Illegal URL");
        }

        try {
            // The connection comes from URLConnContainer rather than from url.openConnection
            // directly.
            connection = new URLConnContainer(url).getURLConnection();
            // Output must be enabled before getOutputStream is requested, and for an HTTP
            // connection writing a body this way sends the request as a POST.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // Encoded as UTF-8 to match the encoding declared in the header written by
            // buildUpdateRequest.
            out.write(updateRequest.getBytes("UTF-8"));
            out.close();
        } catch (IOException ioe) {
            if (Runtime.DEBUG)
                Logger.log(2, "Couldn't send the request to the update server");
            return new SSUpdateResult(SSUpdateResult.NO_CONNECT, ioe.toString());
        }

        // Lines are rejoined with '\n' whatever ending the server used, so a reply of a\r\nb
        // becomes a\nb\n.
        responseBuffer = new StringBuffer();
        try {
            // The reply is decoded as UTF-8, the same encoding as the request.
            recBR = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            line = recBR.readLine();
            while (line != null) {
                responseBuffer.append(line);
                responseBuffer.append('\n');
                line = recBR.readLine();
            }
            recBR.close();
        } catch (IOException ioe) {
            if (Runtime.DEBUG)
                Logger.log(2, "Error reading reply from the update server");
            return new SSUpdateResult(SSUpdateResult.GARBLED_REPLY, ioe.toString());
        }

        if (Runtime.DEBUG)
            Logger.log(0, "REPLY:\n" + responseBuffer);

        // Only the text of the body decides the result from here on: parseResult rejects anything
        // that is not a well-formed updateSSResponse.
        return parseResult(responseBuffer.toString());
    }

    /**
     * Get the contents of a URL, using URLConnContainer to open the
     * connection.
     *
     * @param updateURL The address of the update server.
     * @return String The contents of the message.
     * @throws SSUpdaterException if the method is unable to get a proper
     *                            connection.
     */
    public String getURLContent(String updateURL) throws SSUpdaterException {
        URL url;
        HttpURLConnection connection;
        StringBuffer responseBuffer;
        String line;
        BufferedReader recBR;
        int responseCode;

        // Unlike getUpdate, failures are reported by throwing SSUpdaterException, and the
        // connection must be HTTP so that its response code can be checked.
        if (Runtime.DEBUG)
            Logger.log(0, "Getting content from " + updateURL);

        try {
            url = new URL(updateURL);
        } catch (MalformedURLException mue) {
            if (Runtime.DEBUG)
                Logger.log(1, "Bad URL");
            throw new SSUpdaterException("Illegal URL");
        }
        if (url == null) {
            if (Runtime.DEBUG)
                Logger.log(1, "Bad URL");
            throw new SSUpdaterException("Illegal URL");
        }

        try {
            // The connection is obtained through URLConnContainer, as in getUpdate.
            URLConnContainer conn = new URLConnContainer(url);
            URLConnection c;

            c = conn.getURLConnection();
            // A null connection and one that is not an HttpURLConnection are both treated like a
            // failure to open it.
            if (c == null || !(c instanceof HttpURLConnection)) {
                if (Runtime.DEBUG)
                    Logger.log(2, "Connection was null or not HTTP");
                connection = null;
            } else
                connection = (HttpURLConnection)c;
        } catch (IOException ioe) {
            if (Runtime.DEBUG)
                Logger.log(2, "Couldn't url.openConnection()");
            throw new SSUpdaterException("Couldn't open connection to url");
        }
        if (connection == null) {
            if (Runtime.DEBUG)
                Logger.log(2, "Couldn't url.openConnection()");
            throw new SSUpdaterException("Couldn't open conneciton to url");
        }

        try {
            // Connecting explicitly separates a connect failure from the later response-code and
            // read failures, each with its own message.
            connection.connect();
        } catch (IOException ioe) {
            if (Runtime.DEBUG)
                Logger.log(0,
                           "Couldn't connect() to update server");
            throw new SSUpdaterException("Couldn't connect() to update server");
        }

        try {
            responseCode = connection.getResponseCode();
        } catch (IOException ioe) {
            if (Runtime.DEBUG)
                Logger.log(2,
                           "Error getting response code from update server");
            throw new SSUpdaterException("Error getting response code from update server");
        }

        // Only 2xx codes pass. For example 200 and 204 are accepted, while 304 or 404 throw with
        // the code in the message.
        if (responseCode < 200 || responseCode > 299) {
            if (Runtime.DEBUG)
                Logger.log(2, "Bad response code (" + responseCode +
                                   ") from update server.");
            throw new SSUpdaterException("Bad response code (" + responseCode +
                                         ") from update server.");
        }

        if (Runtime.DEBUG)
            Logger.log(0, "got connection to update server");

        // The body is read line by line and each line is re-ended with '\n'. An empty body returns
        // an empty string, which addService counts as a failed download.
        responseBuffer = new StringBuffer();
        recBR = null;
        try {
            // Decoded with the platform's default charset, whereas getUpdate reads UTF-8.
            recBR = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            line = recBR.readLine();
            while (line != null) {
                responseBuffer.append(line);
                responseBuffer.append('\n');
                line = recBR.readLine();
            }
        } catch (IOException ioe) {
            if (Runtime.DEBUG)
                Logger.log(0, "Error reading response text from server");
            throw new SSUpdaterException("Error reading response text from server");
        }
        return responseBuffer.toString();
    }




    /**
     * Decomposes the update reply: an updateSSResponse element holding
     * status, message, date, latestVersion and a service element for each
     * offered service.
     *
     * @param text The reply from the server.
     * @return SSUpdateResult
     */
    public SSUpdateResult parseResult(String text) {
        SSUpdateResult result;
        Element root;
        List services;
        String latest;

        try {
            // external entities and DTDs of the reply are not fetched
            root = XMLIO.createSAXBuilder().build(new StringReader(text)).getRootElement();
        } catch (JDOMException je) {
            if (Runtime.DEBUG)
                Logger.log(2, "Reply was not XML:  " + je);
            return new SSUpdateResult(SSUpdateResult.GARBLED_REPLY, je.toString());
        }
        // A well-formed document with a different root element is reported as GARBLED_REPLY, with
        // that root's name in the message.
        if (!"updateSSResponse".equals(root.getName()))
            return new SSUpdateResult(SSUpdateResult.GARBLED_REPLY,
                                      "Unexpected reply " + root.getName());

        try {
            // A missing status or date element yields null, which parseInt and parseLong reject
            // with NumberFormatException. Absent and non-numeric values therefore both end in
            // GARBLED_REPLY.
            result = new SSUpdateResult(Integer.parseInt(root.getChildTextTrim("status")),
                                        root.getChildTextTrim("message"));
            result.setDate(Long.parseLong(root.getChildTextTrim("date")));
        } catch (NumberFormatException nfe) {
            if (Runtime.DEBUG)
                Logger.log(2, "Bad status or date in reply");
            return new SSUpdateResult(SSUpdateResult.GARBLED_REPLY, nfe.toString());
        }

        // Only t or true, in any letter case, set the flag. A missing element or other text such
        // as yes leaves it false.
        latest = root.getChildTextTrim("latestVersion");
        result.setLatestVersion("t".equalsIgnoreCase(latest) ||
                                "true".equalsIgnoreCase(latest));

        // Service children are parsed in document order. parseService returns null for one without
        // a name, and that null is still passed to result.addService.
        services = root.getChildren("service");
        for (int i = 0; i < services.size(); i++)
            result.addService(parseService((Element)services.get(i)));

        return result;
    }

    /**
     * Decomposes a service specification that's sent by a server.
     *
     * @param elt The element representing the service.
     * @return The parsed AvailableService.
     */
    public AvailableService parseService(Element elt) {

        AvailableService result;
        String name, ifrStr;
        boolean isFix;
        String statusStr, message, version, url, category;
        int status;
        String EMPTYSTRING = "";


        // getChildTextTrim gives null for an absent child and an empty string for an empty one,
        // and both drop the service by returning null.
        name = elt.getChildTextTrim("name");
        if (name == null || name.equals(EMPTYSTRING)) {
            if (Runtime.DEBUG)
                Logger.log(0, "name of service not found");
            result = null;
        } else {
            // These fields are each null when their child is absent and are passed on unchanged;
            // only isFix and status are converted.
            ifrStr = elt.getChildTextTrim("isFixResponse");
            statusStr = elt.getChildTextTrim("status");
            message = elt.getChildTextTrim("message");
            version = elt.getChildTextTrim("version");
            url = elt.getChildTextTrim("url");
            category = elt.getChildTextTrim("category");

            // Same rule as latestVersion in parseResult: only t or true, ignoring case, mark a
            // fix.
            isFix = ("t".equalsIgnoreCase(ifrStr) ||
                     "true".equalsIgnoreCase(ifrStr));

            // A missing or non-numeric status, for example ok, becomes -1 instead of failing the
            // whole reply.
            try {
                status = Integer.parseInt(statusStr);
            } catch (NumberFormatException nfe) {
                status = -1;
            }

            result = new AvailableService(name, version, isFix, status, message,
                                          url, category);
        }
        return result;
    }

    /**
     * Build the XML request to send to the update server.
     *
     * @param clientVersion  The version of the host application.
     * @param lastUpdateTime A long with the local time of the last
     *                       update.
     * @param categories String[] containing the categories for which we're interested
     *                   in getting new search services.
     * @return XML String containing the request.
     */
    public String buildUpdateRequest(String clientVersion,
                                     long lastUpdateTime,
                                     String[] categories,
                                     FixRequest[] fixes) {
        // Values are appended without escaping, so clientVersion and each category must already be
        // valid XML text. For version 2.0, time 0 and no categories or fixes, the body is
        // <updateSSRequest><clientVersion>2.0</clientVersion><getAvailable><lastUpdate>0</lastUpdate></getAvailable></updateSSRequest>
        // after the XML header.
        StringBuffer sb = new StringBuffer();

        // The declared UTF-8 matches the bytes getUpdate writes.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        sb.append("<updateSSRequest>");

            // version of the host app
        sb.append("<clientVersion>");
            sb.append(clientVersion);
        sb.append("</clientVersion>");

            // request for search services that are available for us
        sb.append("<getAvailable>");

        sb.append("<lastUpdate>");
            sb.append(lastUpdateTime);
        sb.append("</lastUpdate>");
        // A null categories array adds no category elements, the same as an empty array.
        for (int i = 0; (categories != null) && (i < categories.length); i++) {
            sb.append("<category>");
                sb.append(categories[i]);
            sb.append("</category>");
        }

        sb.append("</getAvailable>");

            // if there are fix or update requests for services we already have
            // then stuff them on here.
        for (int i = 0; (fixes != null) && (i < fixes.length); i++) {
            // Null entries are skipped. Each fix writes its own XML through toXML, placed after
            // getAvailable inside the root element.
            if (fixes[i] != null)
                sb.append(fixes[i].toXML());
        }

        sb.append("</updateSSRequest>");

        return sb.toString();
    }

    /**
     * Given the selections of the appropriate updates to perform and new
     * search services to add, this method may be used to actually perform
     * them.
     *
     * @param gui The GUI we'll use to give status indications.
     * @param toFix An array of AvailableService objects which are
     *        patch/fix/improvements we have for services we already have.
     * @param toAdd An array of AvailableService objects which are
     *        new services we do not already have.
     * @return           A list of those AvailableService which failed to be
     *                   repaired/added
     */

    final ArrayList installServices(SSUpdaterGUI gui, Object[] toFix,
                                    Object[] toAdd) {
        ArrayList failedToAdd;
        AvailableService serv;
        boolean res;

        // Fixes are processed before additions, so the returned list holds failed fixes first,
        // then failed additions, each in array order.
        failedToAdd = new ArrayList();

        int i;

        if (toFix != null) {
            for (i = 0; i < toFix.length; i++) {
                // Entries that are null or not AvailableService are logged at level 3 and skipped,
                // without counting as failures.
                if (toFix[i] != null && toFix[i] instanceof AvailableService) {
                    serv = (AvailableService)toFix[i];
                    // inform is called with clear false, so messages accumulate in the text area.
                    // A failure appends ...failed right after, giving for example Downloading fix
                    // for X...failed.
                    gui.inform("Downloading fix for " + serv.getName(), false);
                    res = fixService(serv);
                    if (!res) {
                        gui.inform("...failed", false);
                        failedToAdd.add(serv);
                    }
                } else
                    Logger.log(3,
                               "not Av.Service " + toFix[i]);
            }

        }
        if (toAdd != null) {
            for (i = 0; i < toAdd.length; i++) {
                // Here entries that are null or of another type are skipped without any log line.
                if (toAdd[i] != null && toAdd[i] instanceof AvailableService) {
                    serv = (AvailableService)toAdd[i];
                    gui.inform("Downloading " + serv.getName(), false);
                    res = addService(serv);
                    if (!res) {
                        gui.inform("...failed", false);
                        failedToAdd.add(serv);
                    }
                }
            }

            return failedToAdd;
        }
        return failedToAdd;
    }


    /**
     * Downloads and installs a new search service.
     *
     * @param service The service we want to add.
     * @return        Boolean indicating whether we were able to install in
     *                a sane and logical fashion.
     */

    private final boolean addService(AvailableService service) {
        String specFile;
        boolean result;

        // A download failure becomes a null spec, so it shares the false return below with an
        // empty body.
        try {
            specFile = getURLContent(service.getURL());
        } catch (SSUpdaterException ssue) {
            if (Runtime.DEBUG)
                Logger.log(3,
                               "Couldn't download service '" +
                               service.getName() + '\'');
            specFile = null;
        }

        if (specFile == null || specFile.length() <= 0)
            return false;

        if (Runtime.DEBUG)
            Logger.log(3, "Got new spec file, was length " +
                                          specFile.length());

        // The service name becomes the file name, and writeSpecFile also checks that the
        // downloaded spec declares that same name.
        result = writeSpecFile(specFile, service.getName());

        if (Runtime.DEBUG) {
            if (result)
                Logger.log(3, "Wrote new spec file");
            else
                Logger.log(3, "Failed to write new spec file");
        }

        return result;
    }


    /**
     * Downloads and installs a new search service which replaces an older
     * service.
     *
     * @param service The service we want to add.
     * @return        Boolean indicating whether we were able to install in
     *                a sane and logical fashion.
     */

    private final boolean fixService(AvailableService service) {
        // A fix installs exactly like a new service. Because writeSpecFile deletes any existing
        // file of that name, the downloaded spec replaces the old one.
        return addService(service);
    }



    /**
     * When the host application proceeds to install new or repaired search
     * services it can be given a string to be written in via this static
     * method.
     *
     * @param text The text of the specification file.
     * @param name The name of the search service the file specification is for.
     * @return Boolean indicating whether we were able to write the file.
     */
    protected static boolean writeSpecFile(String text, String name) {

        File f;
        boolean valid;
        SAXBuilder builder;

        // A null text is refused before any parsing or file access.
        if (text == null) {
            Logger.log(2, "File to write was null, aborting");
            valid = false;
        } else {
                // here we verify the service:
                // well-formedness is checked with SAXBuilder, then the
                // root, name, type, category and url are checked

            valid = true;

            // valid starts true and each check below may clear it. The checks are chained with
            // else-if, so only the first failing one is logged.
            Element root = null;
            try {
                // external entities and DTDs of the downloaded spec are not fetched
                builder = XMLIO.createSAXBuilder();
                final Document doc = builder.build(new StringReader(text));
                root = doc.getRootElement();

                if (root == null) {
                    Logger.log(4,
                              "Bad root element (null) in specification of the "
                              + "search service '" + name + '\'');
                    valid = false;
                } else if (!"SService".equals(root.getName())) {
                    Logger.log(4,
                              "Bad root element (wrong top-level node) in "
                              + "specification of the search service '" + name
                              + '\'');
                    valid = false;
                } else if (!name.equalsIgnoreCase(root.getChildText("svcName", XMLIO.GEMINI_NS))) {
                    Logger.log(4,
                              "Bad service name in specification of the search "
                              + "service '" + name + '\'');
                    valid = false;
                } else if (root.getChildText("svcType", XMLIO.GEMINI_NS) == null) {
                    Logger.log(4,
                              "Bad service type (get/post) in specification of "
                              + "the search service '" + name + '\'');
                    valid = false;
                } else if (root.getChildText("svcCate", XMLIO.GEMINI_NS) == null) {
                    Logger.log(4,
                              "Bad category in specification of the search "
                              + "service '" + name + '\'');
                    valid = false;
                } else if (root.getChildText("svcURL", XMLIO.GEMINI_NS) == null) {
                    Logger.log(4,
                              "Bad url in specification of the search service '"
                              + name + '\'');
                    valid = false;
                }
                // Logged whether or not the checks passed.
                if (Runtime.DEBUG)
                    Logger.log(0, "root of new service:  " + root);
            } catch (JDOMException se) {
                valid = false;
                Logger.log(3, "File was corrupt:  " + se.toString());
            }

            if (valid) {
                // The category is recorded in the preferences before the file is written, so it is
                // tracked even if the path check or the write below fails.
                final String category;
                if (root != null)
                    category = root.getChildText("svcCate", XMLIO.GEMINI_NS);
                else
                    category = null;

                if (category != null)
                    GPreferences.trackServiceCategory(category);
                else
                    Logger.log(2, "Category was null");

                // The file is named after the service with a .svc suffix inside
                // FileIO.SERVICES_FOLDER.
                f = new File(FileIO.SERVICES_FOLDER,
                                       name + ".svc");
                try {
                    // Both paths are resolved canonically, and the file's parent must be the
                    // services folder itself. A name such as ../x or a/b, which would put the file
                    // elsewhere, is refused.
                    File folder = new File(FileIO.SERVICES_FOLDER, ".").getCanonicalFile();
                    File parent = f.getCanonicalFile().getParentFile();
                    if (parent == null || !parent.equals(folder)) {
                        Logger.log(4,
                                   "Bad service name for file in specification "
                                   + "of the search service '" + name + '\'');
                        valid = false;
                    } else {
                        // An existing file of that name is removed first, so a fix overwrites the
                        // earlier spec.
                        if (f.exists() && f.isFile())
                            f.delete();

                        // The text is stored using the platform's default charset.
                        CommonOps.writeFile(f, text.getBytes());
                    }
                } catch (IOException ioe) {
                    // A failure while resolving the paths or writing the file leaves valid false.
                    Logger.log(5,
                               "Couldn't write " + name + '\n' + ioe);
                    valid = false;
                }
            } else
                Logger.log(4,
                           "Search service spec file invalid, not writing");
        }

        return valid;

    }

    /**
     * Ties the updater to its parent frame.
     */
    public SearchServiceUpdater(JFrame p) {
        // The parent is kept to own and position the dialogs created later.
        parentFrame = p;
    }

    /**
     * Ties the updater to its parent dialog.
     */
    public SearchServiceUpdater(JDialog d) {
        parentFrame = d;
    }

    /**
     * Dialog that runs the update and shows its progress.
     */
    static class SSUpdaterFrame extends JDialog implements SSUpdaterGUI {
        /**
         * The output from our installer, etc.
         */
        JTextArea textArea;

        /**
         * Are we currently waiting for the server to return a result?
         */
        boolean doingNetworking;

        /**
         * Local time of the last update.
         */
        long time;

        /**
         * The updater we "belong to".
         */
        final SearchServiceUpdater updater;

        /**
         * Called by constructors to do the real construction.
         */
        private final void initUI(long t) {

                // A negative t falls back to the time of the last update stored in GPreferences.
                // The value kept in time is what beginUpdateProcess sends as lastUpdate.
                if (t < 0)
                    time = GPreferences.getTimeOfLastUpdate();
                else
                    time = t;

                textArea.setText("The updater is scheduled to run now.  " +
                    "Updating provides you with more search services, and " +
                    "ensures that Gemini is still connecting properly to " +
                    "older search services.\n\n" +
                    "You can change when the updater runs, or limit which " +
                    "types of services you want updated in the preferences.");
                // Word wrapping keeps the fixed-size scroll area from needing to scroll sideways.
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setAlignmentX(LEFT_ALIGNMENT);
                textArea.setEditable(false);

                JPanel dialogPanel = new JPanel();
                JPanel buttonPanel = new JPanel();

                dialogPanel.setLayout(new BoxLayout(dialogPanel,
                                                             BoxLayout.Y_AXIS));
                buttonPanel.setLayout(new BoxLayout(buttonPanel,
                                                               BoxLayout.X_AXIS));

                dialogPanel.setAlignmentX(LEFT_ALIGNMENT);
                buttonPanel.setAlignmentX(LEFT_ALIGNMENT);

                JButton runButton = new JButton("Run Updater");
                JButton cancelButton = new JButton("Cancel");

                runButton.setAlignmentX(LEFT_ALIGNMENT);
                cancelButton.setAlignmentX(LEFT_ALIGNMENT);

                // Run starts this dialog's own beginUpdateProcess, which builds and sends the
                // request.
                runButton.addActionListener(new ActionListener() {
                    public final void actionPerformed(ActionEvent ae) {
                        beginUpdateProcess();
                    }
                });

                // Cancel still records the current time as the local time of the last update,
                // although nothing was fetched, and then closes the dialog.
                cancelButton.addActionListener(new ActionListener() {
                    public final void actionPerformed(ActionEvent ae) {
                        if (Runtime.DEBUG)
                            Logger.log(0, "Update cancelled");
                        GPreferences.setLocalTimeOfLastUpdate(
                                                    System.currentTimeMillis());
                        dispose();
                    }
                });


                JScrollPane scroll = new JScrollPane(textArea);
                scroll.setPreferredSize(new Dimension(300,250));
                scroll.setAlignmentX(LEFT_ALIGNMENT);

                buttonPanel.add(Box.createHorizontalGlue());
                buttonPanel.add(runButton);
                buttonPanel.add(Box.createRigidArea(new Dimension(20,1)));
                buttonPanel.add(cancelButton);

                dialogPanel.add(scroll);
                dialogPanel.add(buttonPanel);
                getContentPane().add(dialogPanel);

                // pack sizes the dialog from the 300 by 250 scroll pane and the button row before
                // it is placed relative to the updater's parent and shown.
                pack();
                setLocationRelativeTo(updater.parentFrame);
                show();
        }

        /**
         * The flag is shared between two threads: the network thread sets it around the request,
         * and the dot thread polls it.
         */
        public void setDoingNetworking(boolean b) {
            doingNetworking = b;
        }

        public boolean isDoingNetworking() {
            return doingNetworking;
        }

        /**
         * No newline is added, so successive non-clearing calls run together on one line unless
         * the text carries its own.
         */
        public void inform(String text, boolean clear) {
            if (clear)
                textArea.setText(text);
            else
                textArea.append(text);

            textArea.repaint();
        }

        /**
         * The request is built with no categories and no fixes, so only the client version and the
         * last-update time are sent.
         */
        public void beginUpdateProcess() {

            String request;
            Thread thread, thread2;
            final String request2;

            request = updater.buildUpdateRequest(
                                          GeminiClient.GEMINI_VERSION, time, null, null);

            if (Runtime.DEBUG)
                Logger.log(0, "REQUEST:\n" + request);

            textArea.setText("Fetching Update...");
            textArea.repaint();

            request2 = request;


            // The request runs off the event thread, with the wait cursor shown while it runs.
            // resultReceived is then called from this same thread once the reply has been parsed.
            thread = new Thread() {
                public void run() {
                    setDoingNetworking(true);
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    SSUpdateResult testResult =
                                updater.getUpdate(updater.defaultServerURL,
                                                  request2);
                    setDoingNetworking(false);
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

                    resultReceived(testResult);
                }
            };

            // prints progress dots while the request is running
            thread2 = new Thread() {
                public void run() {
                    // Appends one dot every 500 ms until the network thread clears
                    // doingNetworking. An interrupt is logged and the loop carries on.
                    while (isDoingNetworking()) {
                        textArea.append(".");
                        try {
                            sleep(500);
                        } catch (InterruptedException ie) {
                            Logger.log(1, "Thread was interrupted");
                        }
                    }
                }
            };

            // Both threads are started together and nothing waits for them here.
            thread.start();
            thread2.start();
        }


        public void resultReceived(SSUpdateResult testResult) {

            AvailableService[] services;
            ArrayList fixes, available;

            if (Runtime.DEBUG)
                Logger.log(0, testResult.toString());

            // On success the offered services are split by isFix, with null entries skipped. The
            // times are saved even when nothing is offered or installed.
            if (testResult.statusOK()) {
                services = testResult.getServices();
                if (services.length > 0) {
                    fixes = new ArrayList();
                    available = new ArrayList();
                    for (int i = 0; i < services.length; i++) {
                        if (services[i] != null) {
                            if (services[i].isFix())
                                fixes.add(services[i]);
                            else
                                available.add(services[i]);
                        }
                    }
                    // The argument order matters: the first array fills the New Search Services
                    // list and the second fills the Services to Repair list.
                    showInstallOK(available.toArray(), fixes.toArray());
                } else  {
                    JOptionPane.showMessageDialog(this,
                                       "Your search services are up to date.");
                }

                // The server's date is saved with setTimeOfLastUpdate, and the local clock is
                // saved separately.
                GPreferences.setTimeOfLastUpdate(testResult.getDate());
                GPreferences.setLocalTimeOfLastUpdate(System.currentTimeMillis());
                // The selection dialog is owned by the updater's parent rather than by this
                // dialog, so disposing here leaves it open.
                dispose();
            } else {
                int errCode;
                String errorMessage;

                if (Runtime.DEBUG)
                    Logger.log(4,
                               "Error getting update from server:  " +
                               testResult.getStatus());

                errCode = testResult.getStatus();

                // SERVER_MESSAGE shows the server's own text. The three codes set by getUpdate and
                // parseResult get fixed wording, and any other failing status gets a generic
                // message.
                if (errCode == SSUpdateResult.SERVER_MESSAGE)
                    errorMessage = testResult.getMessage();
                else if (errCode == SSUpdateResult.NO_CONNECT)
                    errorMessage = "Couldn't connect to update server";
                else if (errCode == SSUpdateResult.BAD_URL)
                    errorMessage = "Address for server was malformed";
                else if (errCode == SSUpdateResult.GARBLED_REPLY)
                    errorMessage = "Reply from server was mangled";
                else
                    errorMessage = "Couldn't get update from server.";


                // The warning is shown on the event thread. Because the message dialog is modal,
                // this dialog is disposed only after the user closes it.
                SwingUtilities.invokeLater(new Runnable() {

                    public final void run() {
                        JOptionPane.showMessageDialog(null, errorMessage,
                                        "Update Aborted", JOptionPane.WARNING_MESSAGE);
                        dispose();
                    }
                });
            }
        }

        private final void showInstallOK(final Object[] addServices,
                                         final Object[] repairServices) {

            final JDialog frame;
            final JList addList,repairList;
            final JButton installButton, cancelButton, addAllButton, addNoneButton;
            final JButton repairAllButton, repairNoneButton;
            final JScrollPane addScroll, repairScroll;
            final JPanel installPanel, addPanel, addSubPanel;
            final JPanel repairPanel, controlPanel, repairSubPanel;
            final JPanel addSubPanel2, repairSubPanel2;
            final JLabel addLabel, repairLabel;

            // The selection dialog is owned by the same parent as the updater, cast to whichever
            // window type it holds.
            if (updater.parentFrame instanceof JDialog)
                frame = new JDialog((JDialog)updater.parentFrame);
            else
                frame = new JDialog((JFrame)updater.parentFrame);


            // The size is fixed at 500 by 500 rather than packed.
            frame.setTitle("Updated Search Services");
            frame.setSize(500,500);

            installPanel = new JPanel();
            addPanel = new JPanel();
            addSubPanel = new JPanel();
            addSubPanel2 = new JPanel();
            repairPanel = new JPanel();
            repairSubPanel = new JPanel();
            repairSubPanel2 = new JPanel();
            controlPanel = new JPanel();

            addLabel = new JLabel("New Search Services");
            repairLabel = new JLabel("Services to Repair");

            // Each list shows its entries by their toString text, taken from the arrays
            // resultReceived built.
            addList = new JList(addServices);
            repairList = new JList(repairServices);
            addList.getSelectionModel();
            repairList.getSelectionModel();

            addScroll = new JScrollPane(addList);
            repairScroll = new JScrollPane(repairList);

            addAllButton = new JButton("Select All");
            addNoneButton = new JButton("Unselect All");
            repairAllButton = new JButton("Select All");
            repairNoneButton = new JButton("Unselect All");
            cancelButton = new JButton("Cancel");
            installButton = new JButton("Install");

            installPanel.setBorder(BorderFactory.createTitledBorder(
                                            "Select which search services " +
                                            "to install"));
            installPanel.setLayout(new BoxLayout(installPanel, BoxLayout.Y_AXIS));
            addPanel.setLayout(new BoxLayout(addPanel, BoxLayout.Y_AXIS));
            addSubPanel.setLayout(new BoxLayout(addSubPanel, BoxLayout.X_AXIS));
            addSubPanel2.setLayout(new BoxLayout(addSubPanel2, BoxLayout.Y_AXIS));
            repairPanel.setLayout(new BoxLayout(repairPanel, BoxLayout.Y_AXIS));
            repairSubPanel.setLayout(
                               new BoxLayout(repairSubPanel, BoxLayout.X_AXIS));
            repairSubPanel2.setLayout(
                            new BoxLayout(repairSubPanel2, BoxLayout.Y_AXIS));
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));

            installPanel.setAlignmentX(LEFT_ALIGNMENT);
            addPanel.setAlignmentX(LEFT_ALIGNMENT);
            addSubPanel.setAlignmentX(LEFT_ALIGNMENT);
            addSubPanel2.setAlignmentX(LEFT_ALIGNMENT);
            repairPanel.setAlignmentX(LEFT_ALIGNMENT);
            repairSubPanel.setAlignmentX(LEFT_ALIGNMENT);
            repairSubPanel2.setAlignmentX(LEFT_ALIGNMENT);
            addLabel.setAlignmentX(LEFT_ALIGNMENT);
            addList.setAlignmentX(LEFT_ALIGNMENT);
            addScroll.setAlignmentX(LEFT_ALIGNMENT);
            repairLabel.setAlignmentX(LEFT_ALIGNMENT);
            repairList.setAlignmentX(LEFT_ALIGNMENT);
            repairScroll.setAlignmentX(LEFT_ALIGNMENT);
            controlPanel.setAlignmentX(LEFT_ALIGNMENT);

            // Multiple selection is allowed and every entry starts selected, so pressing Install
            // straight away installs everything offered.
            addList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            repairList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            int size = addList.getModel().getSize();
            // The size check avoids setting the interval 0 to -1 on an empty list.
            if (size > 0)
                addList.getSelectionModel().setSelectionInterval(0, size - 1);

            size = repairList.getModel().getSize();
            if (size > 0)
                repairList.getSelectionModel().setSelectionInterval(0, size-1);

            // Select All covers indexes 0 to the last entry of its own list; Unselect All clears
            // only that list.
            addAllButton.addActionListener(new ActionListener() {
                 public final void actionPerformed(ActionEvent ae) {
                     addList.getSelectionModel().setSelectionInterval(0,
                                             addList.getModel().getSize()-1);
                 }
            });
            addNoneButton.addActionListener(new ActionListener() { 
                 public final void actionPerformed(ActionEvent ae) {
                     addList.clearSelection();
                 }
            });
            repairAllButton.addActionListener(new ActionListener() {
                 public final void actionPerformed(ActionEvent ae) {
                     repairList.getSelectionModel().setSelectionInterval(0,
                                             repairList.getModel().getSize()-1);
                 }
            });
            repairNoneButton.addActionListener(new ActionListener() {
                 public final void actionPerformed(ActionEvent ae) {
                     repairList.clearSelection();
                 }
            });


            // Cancel closes only the selection dialog without installing. The update times were
            // already saved by resultReceived.
            cancelButton.addActionListener(new ActionListener() {
                 public final void actionPerformed(ActionEvent ae) {
                     if (Runtime.DEBUG)
                         Logger.log(0, "Update cancelled");
                     frame.dispose();
                 }
            });

            installButton.addActionListener(new ActionListener() {
                 public final void actionPerformed(ActionEvent ae) {

                     // installServices runs here on the event thread, and the wait cursor stays
                     // until it returns.
                     frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

                     Object[] toAdd, toFix;
                     ArrayList failedToAdd;

                     if (Runtime.DEBUG)
                         Logger.log(0, "Install OKed");

                     // The repair list supplies the fixes and the new list supplies the additions.
                     // A null selection is replaced with an empty array.
                     toFix = repairList.getSelectedValues();
                     if (toFix == null)
                         toFix = new AvailableService[0];
                     toAdd = addList.getSelectedValues();
                     if (toAdd == null)
                         toAdd = new AvailableService[0];

                     // Progress messages go to the update dialog's text area, passed here as the
                     // SSUpdaterGUI.
                     failedToAdd = updater.installServices(SSUpdaterFrame.this,
                                                           toFix, toAdd);

                     if (Runtime.DEBUG) {
                         for (int i = 0; i < failedToAdd.size(); i++)
                             Logger.log(2, "Failed to add:  " +
                                                     failedToAdd.get(i));
                     }


                     frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

                     // Only when something failed is a modal warning listing the failed services
                     // shown, before the completion message.
                     if (failedToAdd.size() > 0) {

                         // The failed AvailableService objects are listed by their toString text
                         // in a scrollable list.
                         JScrollPane errorScroll = new JScrollPane(new JList(failedToAdd.toArray()));

                         JOptionPane.showMessageDialog(frame, errorScroll,
                                                       "Failed to install some services.", JOptionPane.WARNING_MESSAGE);
                     }

                     if (Runtime.DEBUG)
                         Logger.log(0, "Installing");

                     // The completion message is shown even when some services failed. After the
                     // user closes it, the query area's trees are refreshed and the dialog is
                     // closed.
                     SwingUtilities.invokeLater(new Runnable() {

                         public final void run() {
                             JOptionPane.showMessageDialog(frame, "Install complete.");

                             GeminiClient.getGemini().getGQueryArea().refreshAllTrees();

                             frame.dispose();
                         }
                     });

                }
            });

            addSubPanel2.add(addAllButton);
            addSubPanel2.add(addNoneButton);
            addSubPanel.add(addScroll);
            addSubPanel.add(addSubPanel2);
            addPanel.add(addLabel);
            addPanel.add(addSubPanel);


            repairSubPanel2.add(repairAllButton);
            repairSubPanel2.add(repairNoneButton);
            repairSubPanel.add(repairScroll);
            repairSubPanel.add(repairSubPanel2);
            repairPanel.add(repairLabel);
            repairPanel.add(repairSubPanel);

            controlPanel.add(cancelButton);
            controlPanel.add(installButton);

            // The repair section sits above the new-services section, followed by a 75-pixel
            // vertical gap and the buttons.
            installPanel.add(repairPanel);
            installPanel.add(addPanel);
            installPanel.add(Box.createRigidArea(new Dimension(1,75)));
            installPanel.add(controlPanel);
            frame.getContentPane().add(installPanel);

            frame.setLocationRelativeTo(updater.parentFrame);
            frame.show();

        }

        /**
         * Must run before initUI, which writes into textArea straight away.
         */
        private final void initFields() {
            textArea = new JTextArea();
            doingNetworking = false;
        }

        public SSUpdaterFrame(SearchServiceUpdater up, JDialog d, long t) {
            super(d, "Update Search Services");
            // updater is set before initUI because initUI positions the dialog relative to
            // updater.parentFrame.
            updater = up;
            initFields();
            initUI(t);
        }

        public SSUpdaterFrame(SearchServiceUpdater up, JFrame d, long t) {
            // Same order as the JDialog constructor; only the owner type differs.
            super(d, "Update Search Services");
            updater = up;
            initFields();
            initUI(t);
        }
    }
}
