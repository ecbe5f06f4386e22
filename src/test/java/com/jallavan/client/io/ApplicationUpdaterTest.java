/*
 * Drives Help > Check for Update through the program started under the launcher, with the web
 * server from WebStub set as the JVM's HTTP proxy so update requests reach it. The updater's pages
 * are followed by firing hyperlink events at the dialog's editor pane and polling its text. Every
 * test shares one main window, the server process, the proxy system properties and the files in
 * the working directory. The tests run in name order: t0a and t0b use the update classes directly,
 * t1 to t3 must leave the installation and server as they found them, and t4 changes the
 * installation.
 */
package com.jallavan.client.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.boot.BootLoader;
import com.jallavan.boot.BootLoaderTest;

/**
 * Help > Check for Update under the launcher, against the stand-in update server
 * (stubs/webserver.py, offering stubs/appupdate/1.3.1). The installation is the working
 * directory. The last test installs, which closes the launcher's jars: it must stay last. The first
 * two read an update spec and run an install step by themselves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationUpdaterTest {
    /**
     * The updater window's title, used to find the dialog; t1 checks that no window with it shows.
     */
    static final String TITLE = "Gemini UDS Application Updater";
    /**
     * t4 compares its all/lib/gemini-fixes.jar and unix/gemini.sh byte for byte with what the
     * install wrote.
     */
    static final File OFFERED = new File(WebStub.projectRoot(), "stubs/appupdate/1.3.1");
    /**
     * Set once in start and used by every test; its class loader is the launcher's.
     */
    static JFrame main;

    @BeforeClass
    public static void start() throws Exception {
        // The licence and trial dialogs are answered inside this call, so the server must not be
        // the proxy yet.
        main = BootLoaderTest.startNewInstallUnderLauncher("-con");
        // once the start has applied the proxy preference (none): the stand-in is the proxy
        WebStub.startAsProxy();
    }

    /**
     * The plain text of the first editor pane's document, not its HTML; any failure, such as no
     * pane yet making get(0) throw, gives "" so that waitForText keeps polling.
     */
    static String text(Window d) {
        try {
            Document doc = Gui.all(d, JEditorPane.class).get(0).getDocument();
            return doc.getText(0, doc.getLength());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Polls every 100 ms for up to Gui.WAIT (20000 ms), then fails with an AssertionError.
     */
    static void waitForText(Window d, String part) throws Exception {
        Gui.waitFor(() -> text(d).contains(part));
    }

    /** Clicks a link on the updater's page. */
    static void follow(Window d, String href) throws Exception {
        JEditorPane p = Gui.all(d, JEditorPane.class).get(0);
        // the page is written off the event thread: its link may come a moment after its text
        Gui.waitFor(() -> p.getText().contains("href=\"" + href + "\""));
        Gui.edt(() -> {
            // The URL is null, so only the description carries the href to the dialog's listeners,
            // which are called directly on the event thread.
            HyperlinkEvent e = new HyperlinkEvent(p, HyperlinkEvent.EventType.ACTIVATED, null, href);
            for (HyperlinkListener l : p.getHyperlinkListeners()) l.hyperlinkUpdate(e);
        });
    }

    /** Check for Update up to the page that offers the new version. */
    static Window offered() throws Exception {
        // The click is posted to the event thread and does not wait, so the window is then polled
        // for by title.
        Gui.click(main, "Check for Update...");
        Window d = Gui.waitForWindow(TITLE);
        follow(d, "updater://start");
        waitForText(d, "New Version: 1.3.1");
        return d;
    }

    /** The installation's files the update writes to, with their content. */
    static Map<String, String> installation() throws Exception {
        // A TreeMap gives a stable order, so two snapshots compare with equals; ISO-8859-1 maps
        // each byte to one char, so jar contents compare exactly.
        Map<String, String> m = new TreeMap<>();
        for (File f : new File("lib").listFiles()) m.put(f.getName(), new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
        File sh = new File("gemini.sh");
        // gemini.sh joins the snapshot only if it exists; t3 and t4 write it first.
        if (sh.exists()) m.put("gemini.sh", new String(Files.readAllBytes(sh.toPath()), "ISO-8859-1"));
        return m;
    }

    @Test
    public void t0a_aVersionWithABadTransactionIsNotOffered() throws Exception {
        // A version whose only transaction is a write with no other fields.
        String spec = "<versionSpec>\n  <productName>Gemini UDS</productName>\n"
                + "  <version><vNum>1.3.1</vNum><minTargetVNum>1.0</minTargetVNum>"
                + "<transaction><tType>write</tType></transaction></version>\n</versionSpec>\n";
        org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(spec.getBytes("UTF-8")));
        assertEquals(0, ApplicationUpdater.Version.buildVersions(doc, "Gemini UDS", "http://updates.example/").length);
    }

    @Test
    public void t0b_aWriteWhoseCopyFailsLeavesTheOldFile() throws Exception {
        File dir = Files.createTempDirectory("write").toFile();
        File target = new File(dir, "gemini.sh");
        Files.write(target.toPath(), "old\n".getBytes());
        // a download that breaks off after its first bytes
        InputStream broken = new InputStream() {
            int n;

            public int read() throws IOException {
                // Returns 'n' for the first three reads (n = 0, 1, 2); the fourth read throws.
                if (n++ < 3) return 'n';
                throw new IOException("read error");
            }
        };
        Write w = new Write(target.getPath(), false);
        w.setInputStream(broken);
        IOTransaction iot = new IOTransaction();
        iot.addTransaction(w);
        try {
            iot.execute();
            fail("the copy should fail");
        } catch (IOException e) {
            // rolled back
        }
        // Exactly one name in the folder: the failed copy left no partial or backup file beside
        // the target.
        assertArrayEquals(new String[] {"gemini.sh"}, dir.list());
        assertEquals("old\n", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void t1_refusesDuringASearch() throws Exception {
        // the search's pages come through a proxy that never answers, so the search keeps running
        List<Socket> held = new ArrayList<>();
        // Accepts connections on loopback and keeps the sockets without reading or answering, so
        // each page request of the search hangs.
        try (ServerSocket hole = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) held.add(hole.accept());
                } catch (Exception e) {
                    // closed
                }
            }).start();
            // The port that startAsProxy set, put back in the finally block so later tests reach
            // the server again.
            String port = System.getProperty("http.proxyPort");
            System.setProperty("http.proxyPort", Integer.toString(hole.getLocalPort()));
            try {
                Gui.edt(() -> {
                    for (JLabel l : Gui.all(main, JLabel.class)) {
                        // The query field is the first text field sharing a parent with the
                        // "Primary Terms" label.
                        if ("Primary Terms".equals(l.getText())) Gui.all(l.getParent(), JTextField.class).get(0).setText("moon");
                    }
                    // a click on the "All Search Services" row ticks every service
                    for (JTree t : Gui.all(main, JTree.class)) {
                        Object root = ((DefaultMutableTreeNode) t.getModel().getRoot()).getUserObject();
                        if (!(root instanceof AbstractButton) || !"All Search Services".equals(((AbstractButton) root).getText())) continue;
                        Rectangle r = t.getRowBounds(0);
                        // A single click at the centre of row 0, the tree's root row.
                        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                                r.x + r.width / 2, r.y + r.height / 2, 1, false));
                    }
                });
                Gui.click(main, "Start Query");
                // Stop Query becomes enabled only once the search is running.
                Gui.waitFor(() -> Gui.button(main, "Stop Query").isEnabled());
                Gui.click(main, "Check for Update...");
                // Check for Update answers with a message dialog instead of the updater window.
                Gui.click(Gui.waitForMessage("while a search is in progress"), "OK");
                assertNull(Gui.findWindow(TITLE));
                Gui.click(main, "Stop Query");
                // Waits until the search has ended, since a running search would make later tests'
                // Check for Update refuse too.
                Gui.waitFor(() -> !Gui.button(main, "Stop Query").isEnabled());
            } finally {
                System.setProperty("http.proxyPort", port);
            }
        }
    }

    @Test
    public void t2_saysThisVersionIsCurrentWhenNothingNewerIsOffered() throws Exception {
        // the program at the offered version: its own update URL, through the launcher's loader
        ClassLoader loader = main.getClass().getClassLoader();
        // Looked up through the launcher's loader, whose classes differ from the same names on the
        // test class path.
        String url = (String) Class.forName("com.jallavan.gemini.client.GFrame", true, loader).getField("UPDATE_URL").get(null);
        Class<?> dialog = Class.forName("com.jallavan.client.ui.AppUpdaterDialog", true, loader);
        // The program's current version is passed as 1.3.1, the version the server offers, so
        // nothing newer exists.
        JDialog d = (JDialog) dialog.getConstructor(JFrame.class, String.class, String.class, String.class)
                .newInstance(main, url, "Gemini UDS", "1.3.1");
        // Posted without waiting; the test polls isShowing instead.
        SwingUtilities.invokeLater(d::show);
        Gui.waitFor(d::isShowing);
        follow(d, "updater://start");
        waitForText(d, "You are already using the most current version of Gemini UDS.");
        follow(d, "updater://close");
        Gui.waitFor(() -> !d.isShowing());
    }

    @Test
    public void t3_aFailedDownloadLeavesTheInstallationAsItWas() throws Exception {
        // Gives the snapshot a known gemini.sh, which the install would replace.
        Files.write(new File("gemini.sh").toPath(), "old\n".getBytes());
        Map<String, String> before = installation();
        Window d = offered();
        // With the server stopped, the download after confirmation cannot connect; the finally
        // block starts it again on a new port and points the proxy at it for t4.
        WebStub.stop();
        try {
            follow(d, "updater://install");
            waitForText(d, "Continue Installation");
            follow(d, "updater://installConfirmed");
            waitForText(d, "A network-related error has occurred");
            // Nothing in lib/ or gemini.sh was added, removed or changed.
            assertEquals(before, installation());
            follow(d, "updater://close");
        } finally {
            WebStub.startAsProxy();
        }
    }

    @Test
    public void t4_installsTheNewerVersionAndAsksForARestart() throws Exception {
        Files.write(new File("gemini.sh").toPath(), "old\n".getBytes());
        Window d = offered();
        follow(d, "updater://relnotes");
        waitForText(d, "Adds lib/gemini-fixes.jar to the installation.");
        follow(d, "updater://install");
        waitForText(d, "Continue Installation");
        follow(d, "updater://installConfirmed");
        waitForText(d, "Gemini UDS must now be restarted.");
        // The page offers a quit link, as the restart notice asks.
        assertTrue(Gui.all(d, JEditorPane.class).get(0).getText().contains("href=\"updater://quit\""));
        // the files are in the installation, the old ones replaced, no backups left
        assertArrayEquals(Files.readAllBytes(new File(OFFERED, "all/lib/gemini-fixes.jar").toPath()),
                Files.readAllBytes(new File(BootLoader.getLibraryPath(), "gemini-fixes.jar").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(OFFERED, "unix/gemini.sh").toPath()),
                Files.readAllBytes(new File("gemini.sh").toPath()));
        // No file name in lib/ or the working directory starts with "-".
        for (String f : new File("lib").list()) assertTrue(f, !f.startsWith("-"));
        for (String f : new File(".").list()) assertTrue(f, !f.startsWith("-"));
        // the install closed the launcher's jars: a class of the library not loaded yet (as the
        // shutdown hook's classes on Exit) still comes from them
        ClassLoader loader = main.getClass().getClassLoader();
        // Loaded with initialize false, but through the launcher's loader, which must still read
        // it from its jars after the install.
        assertSame(loader, Class.forName("org.jdom.output.SAXOutputter", false, loader).getClassLoader());
    }
}
