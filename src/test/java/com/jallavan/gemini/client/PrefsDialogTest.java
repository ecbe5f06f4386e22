/*
 * Drives the preferences dialog of a program started once for the class in this JVM, then checks
 * the saved preferences file, the system properties and other windows. Before the start,
 * compilePlugin writes and compiles a small evaluator class in ./Plugins so the program finds it
 * when it reads that folder; removePlugin deletes it afterwards. Each test opens the dialog from
 * the main window's menu with open, sets the dialog's fields directly on the EDT, and closes it
 * with press, which waits until the dialog is hidden. The connection test then starts the nested
 * Restart main in a child JVM on the same user.home, which prints the font and search values read
 * back after a restart.
 */
package com.jallavan.gemini.client;

import static org.junit.Assert.*;

import com.jallavan.Gui;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.SearchState;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The preferences dialog, opened from the main window's menu as the user does.
 */
public class PrefsDialogTest {
    /**
     * The compiled class's getName returns this, and it is what the evaluator list, the current
     * evaluator and the defaultPlugin property must show.
     */
    public static final String PLUGIN = "Tiny Test Evaluator";
    static final File PLUGIN_SRC = new File("Plugins", "TinyEvaluator.java");

    @BeforeClass
    public static void start() throws Exception {
        // The plug-in must be compiled before the program starts and reads the Plugins folder.
        compilePlugin();
        Gui.startNewInstall("-con");
    }

    /** An evaluator plug-in in ./Plugins, put there before the program reads that folder. */
    public static void compilePlugin() throws Exception {
        new File("Plugins").mkdirs();
        // The class fills each abstract method with the least that compiles: newQuery accepts
        // every query, and evaluate returns null.
        Files.writeString(PLUGIN_SRC.toPath(),
                "public class TinyEvaluator extends com.jallavan.gemini.evaluation.AbstractEvaluator {\n"
                + "public boolean newQuery(com.jallavan.gemini.Query q) { return true; }\n"
                + "public com.jallavan.gemini.Analysis evaluate(com.jallavan.gemini.AddressData a,"
                + " com.jallavan.gemini.SearchState s) { return null; }\n"
                + "public String getName() { return \"" + PLUGIN + "\"; }\n"
                + "public String getShortDescription() { return \"tiny\"; }\n"
                + "public String getAdvancedDescription() { return \"Rates nothing.\"; }\n}\n");
        // A run result of 0 means the compile succeeded, and null streams send messages to the
        // standard ones. The current class path lets AbstractEvaluator resolve, and -d Plugins
        // puts the class of this default-package source straight into Plugins. On a JRE without a
        // compiler getSystemJavaCompiler returns null and the call throws.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", "Plugins", PLUGIN_SRC.getPath()));
    }

    @AfterClass
    public static void removePlugin() {
        // Only the two files are removed; the Plugins folder stays.
        PLUGIN_SRC.delete();
        new File("Plugins", "TinyEvaluator.class").delete();
    }

    static GPrefsDialog open() throws Exception {
        Gui.click(Gui.findWindow("Gemini UDS"), "Preferences...");
        Gui.waitForWindow("Preferences");
        // The window waited for is taken to be the client's GPrefsDialog, whose fields the tests
        // then use.
        return GeminiClient.getGemini().getGPrefsDialog();
    }

    static void press(GPrefsDialog d, String button) throws Exception {
        Gui.click(d, button);
        // Waiting until the dialog is hidden means its OK or Cancel handling has run before the
        // test reads the preferences file.
        Gui.waitFor(() -> !d.isShowing());
    }

    static Properties prefs() throws Exception {
        Properties p = new Properties();
        // Read again on each call, so the values reflect the file as it is on disk now.
        try (FileInputStream in = new FileInputStream(FileIO.DEFAULT_PREFS)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void connectionAndResultsFontAreSavedAndUsedAfterARestart() throws Exception {
        GPrefsDialog d = open();
        // The fields are set in code on the EDT after switching to group 3 and ticking expert,
        // without typing.
        Gui.edt(() -> {
            d.groups.setSelectedIndex(3);
            d.expert.doClick();
            d.ssTimeout.setText("7");
            d.stdTimeout.setText("9");
            d.loads.setText("3");
            d.pageLength.setText("50");
            d.fontChoice.setSelectedItem("Monospaced");
            d.fontSize.setText("17");
        });
        press(d, "OK");
        Properties p = prefs();
        // After OK the expert flag, the timeout, the load count and the font are all in the saved
        // file.
        assertEquals("true", p.getProperty("EXPERT_CONN_SETTINGS_USED"));
        assertEquals("7", p.getProperty("SSTIMEOUT"));
        assertEquals("3", p.getProperty("MAX_CONCURRENT_LOADS"));
        assertEquals("Monospaced", p.getProperty("defaultFont"));

        // a second run of the program on the same installation
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                Restart.class.getName()).redirectErrorStream(true).start();
        // readAllBytes returns only when the child closes its output, that is when it exits, so no
        // separate wait is needed.
        String out = new String(restart.getInputStream().readAllBytes());
        // Worked through: font Monospaced at size 17; timeouts of 7 and 9 come back as 7000 and
        // 9000, multiplied by 1000; the last value is the 3 set as loads.
        assertTrue(out, out.contains("font=Monospaced/17 search=7000/9000/51200/3"));
    }

    /** The program started again: prints the results font and what a new search reads. */
    public static class Restart {
        /**
         * Any failure prints its stack trace and the open windows, so the parent's output explains
         * a missing marker line. It always exits, which lets the parent's read end.
         */
        public static void main(String[] args) {
            try {
                run();
            } catch (Throwable t) {
                t.printStackTrace();
                for (Window w : Window.getWindows()) System.out.println("window: " + w);
            }
            System.exit(0);
        }

        static void run() throws Exception {
            Gui.start("-con");
            // The trial notice is given up to 60 s to appear, since this is a full start in a new
            // JVM.
            Gui.waitFor(() -> Gui.findWindow("Trial Version Notice") != null, 60000);
            Gui.click(Gui.findWindow("Trial Version Notice"), "OK");
            Window main = Gui.waitForWindow("Gemini UDS");
            java.awt.Font f = Gui.all(main, GResultsArea.class).get(0).getFont();
            // A new SearchState is built and four of its private fields are read by reflection.
            SearchState s = new SearchState();
            StringBuilder sb = new StringBuilder("font=" + f.getName() + "/" + f.getSize() + " search=");
            for (String name : new String[] {"searchServiceTimeout", "standardPageTimeout", "maxDownloadSize", "maxSimConnections"}) {
                Field fl = SearchState.class.getDeclaredField(name);
                fl.setAccessible(true);
                // Every value but maxSimConnections is followed by "/", giving the a/b/c/d form
                // test one expects.
                sb.append(fl.get(s)).append(name.startsWith("maxSim") ? "" : "/");
            }
            System.out.println(sb);
        }
    }

    @Test
    public void timeoutsStoredAsTextShowTheDefault() throws Exception {
        // Timeouts stored as text that is not a number must show as 15 in both fields; Cancel
        // keeps the test from saving anything.
        GPreferences.setSSTimeout("ten");
        GPreferences.setStandardTimeout("ten");
        GPrefsDialog d = open();
        assertEquals("15", d.ssTimeout.getText());
        assertEquals("15", d.stdTimeout.getText());
        press(d, "Cancel");
    }

    @Test
    public void httpProxyIsAppliedOnlyWhenComplete() throws Exception {
        GPrefsDialog d = open();
        Gui.edt(() -> {
            d.groups.setSelectedIndex(4);
            d.useProxy[0].setSelected(true);
            d.proxyHost[0].setText("127.0.0.1");
            d.proxyPort[0].setText("");
        });
        // A plain click, not press, because the dialog must stay open after the error. Until it is
        // fixed nothing is applied: no proxyHost property, and the HTTP proxy stays off.
        Gui.click(d, "OK");
        Gui.click(Gui.waitForMessage("HTTP Proxy port is undefined."), "OK");
        assertTrue(d.isShowing());
        assertNull(System.getProperty("proxyHost"));
        assertFalse(GPreferences.useProxy(GPreferences.ProxyType.HTTP));

        // With a port, OK sets the JVM-wide proxyHost and proxyPort properties and saves the port.
        Gui.edt(() -> d.proxyPort[0].setText("3128"));
        press(d, "OK");
        assertEquals("127.0.0.1", System.getProperty("proxyHost"));
        assertEquals("3128", System.getProperty("proxyPort"));
        assertEquals("3128", prefs().getProperty("HTTP_proxy_port"));

        // Reopening shows the box still ticked; unticking it and pressing OK clears proxyHost
        // again.
        GPrefsDialog again = open();
        assertTrue(again.useProxy[0].isSelected());
        Gui.edt(() -> again.useProxy[0].setSelected(false));
        press(again, "OK");
        assertNull(System.getProperty("proxyHost"));
    }

    @Test
    public void aPluginEvaluatorIsListedAndCanBeChosen() throws Exception {
        GPrefsDialog d = open();
        Gui.edt(() -> {
            d.groups.setSelectedIndex(2);
            // The test expects the plug-in to be the last entry in the evaluator list.
            d.evaluators.setSelectedIndex(d.evaluators.getModel().getSize() - 1);
        });
        assertEquals(PLUGIN, d.evaluators.getSelectedValue().toString());
        press(d, "OK");
        // After OK both the current evaluator and the saved defaultPlugin name the plug-in.
        assertEquals(PLUGIN, GPreferences.getCurrentEvaluator().getName());
        assertEquals(PLUGIN, prefs().getProperty("defaultPlugin"));
    }

    @Test
    public void anAddedContentTypeAppearsInTheQueryTree() throws Exception {
        GPrefsDialog d = open();
        Gui.edt(() -> {
            d.groups.setSelectedIndex(6);
            d.ctName.setText("LaTeX");
            d.ctExtensions.setText("tex, latex");
            d.ctDesc.setText("LaTeX sources");
        });
        // Add Content Type writes LaTeX.ntc at once: the file exists even though the dialog is
        // then closed with Cancel.
        Gui.click(d, "Add Content Type");
        Gui.click(Gui.waitForMessage("The content type 'LaTeX' was added."), "OK");
        press(d, "Cancel");
        assertTrue(new File(FileIO.CUSTOM_CONTENT_TYPES_FOLDER, "LaTeX.ntc").exists());
        GQueryArea qa = GeminiClient.getGemini().getGQueryArea();
        // The query area's content type tree is searched depth-first for a LaTeX node, with
        // waitFor because the tree may only update later.
        Gui.waitFor(() -> Collections.list(((DefaultMutableTreeNode) qa.ntcTree.getModel().getRoot())
                .depthFirstEnumeration()).stream().anyMatch(n -> "LaTeX".equals(n.toString())));
    }

    @Test
    public void cancelLeavesThePreferencesAsTheyWere() throws Exception {
        // Cancel must leave the file unchanged byte for byte. The reopened browser field must be
        // empty, which assumes no browser was saved before this test.
        byte[] before = Files.readAllBytes(FileIO.DEFAULT_PREFS.toPath());
        GPrefsDialog d = open();
        Gui.edt(() -> {
            d.browser.setText("/usr/bin/some-browser");
            d.connType.setSelectedItem(GPreferences.CONNECTION_TYPE_56K);
            d.confirmQuit.setSelected(!d.confirmQuit.isSelected());
        });
        press(d, "Cancel");
        assertArrayEquals(before, Files.readAllBytes(FileIO.DEFAULT_PREFS.toPath()));
        GPrefsDialog again = open();
        assertEquals("", again.browser.getText());
        press(again, "Cancel");
    }
}
