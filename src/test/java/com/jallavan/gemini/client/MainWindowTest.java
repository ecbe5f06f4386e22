/*
 * Drives the program's start-up, command-line options and main window by finding and clicking its
 * Swing components through the Gui helper, then checking the windows and messages that appear.
 * Test a starts the program inside this JVM on the fresh home in HOME, and test d works on the
 * main frame that start left open, so the name order matters. Test b runs the program again in a
 * child JVM on the same home through the nested SecondStart main, which prints markers that b
 * looks for in the captured output. Test c starts further child JVMs, each with its own empty
 * temporary home. The private start, run and collect helpers build the java command, wait for the
 * child and gather its merged output on a daemon thread.
 */
package com.jallavan.gemini.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.GPreferences;

/**
 * The start of a new install, a second start, the command-line options and the main window's
 * menus. The tests run in name order: the first one starts the program in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
    /**
     * Made once when the class loads, so test a and the child JVM of test b share one
     * installation, and b sees what a's first start left there.
     */
    static final File HOME = Gui.freshHome();

    @Test
    public void a_startShowsLicenceTrialNoticeAndMainWindow() throws Exception {
        Gui.start("-con");
        Window licence = Gui.waitForWindow("Welcome to Gemini UDS!");
        Gui.click(licence, "Continue");
        // Continue without ticking the agreement box must raise this message; waiting for it to
        // close keeps the next clicks from landing while it is still up.
        Gui.click(Gui.waitForMessage("You must agree to the terms"), "OK");
        Gui.waitFor(() -> Gui.findMessage("You must agree to the terms") == null);
        // The refusal must leave the licence window open for a second try.
        assertTrue(licence.isShowing());
        Gui.click(licence, "I agree to the terms of the above license.");
        Gui.click(licence, "Continue");
        Window notice = Gui.waitForWindow("Trial Version Notice");
        // After the first start the count reads 24; test b expects 23, one less for each start.
        assertTrue(Gui.text(notice).contains("start Gemini only 24 more times"));
        Gui.click(notice, "OK");

        // The cast checks that the window with this title is the GMainFrame class itself.
        GMainFrame main = (GMainFrame) Gui.waitForWindow("Gemini UDS");
        JTabbedPane tabs = Gui.all(main, JTabbedPane.class).get(0);
        assertEquals("Query", tabs.getTitleAt(0));
        assertEquals("Results", tabs.getTitleAt(1));
        assertEquals("com.incors.plaf.kunststoff.KunststoffLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
        // The start must not have raised a browser-link error window.
        assertNull(Gui.findWindow("Error Linking With Browser"));
        // Every file in the working directory's two shipped folders must have been copied to
        // HOME/Gemini/<folder>. The length check keeps an empty folder from passing without
        // checking anything, and a missing folder makes list return null and the test fail.
        for (String folder : new String[] {"Services.group", "NTCTypes.group"}) {
            String[] shipped = new File(folder).list();
            assertTrue(shipped.length > 0);
            for (String f : shipped) assertTrue(f, new File(HOME, "Gemini/" + folder + "/" + f).isFile());
        }
    }

    /** Run in a JVM of its own on the same user.home: reports what the second start shows. */
    public static class SecondStart {
        /**
         * Runs in the child JVM started by test b and reports through standard output. It prints
         * whether the licence window came up, the trial notice text, and whether Save is enabled
         * for a typed serial. System.exit ends the child, which the open windows would otherwise
         * keep alive, so that run's waitFor returns.
         */
        public static void main(String[] args) throws Exception {
            Gui.start("-con");
            Window notice = Gui.waitForWindow("Trial Version Notice");
            System.out.println("LICENCE=" + (Gui.findWindow("Welcome to Gemini UDS!") != null));
            System.out.println(Gui.text(notice));
            Gui.click(notice, "Enter Serial Number");
            Window reg = Gui.waitForWindow("Enter Registration Info");
            // The serial goes into the third JTextField that Gui.all finds in the registration
            // dialog.
            JTextField number = Gui.all(reg, JTextField.class).get(2);
            // setText alone fires no key event, so a KEY_RELEASED for the last digit is sent on
            // the EDT, as typing would do, and any key listener that checks the entry runs.
            Gui.edt(() -> {
                number.setText("A123-B456-C789");
                number.dispatchEvent(new KeyEvent(number, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                        KeyEvent.VK_9, '9'));
            });
            // The Save button's state after that event is the SAVE marker test b checks.
            System.out.println("SAVE=" + Gui.button(reg, "Save Registration").isEnabled());
            System.exit(0);
        }
    }

    @Test
    public void b_secondStartSkipsLicenceCountsDownAndRefusesWrongSerial() throws Exception {
        String out = run(HOME, 60, MainWindowTest.SecondStart.class.getName());
        // SecondStart's markers: no licence window on the second start, the count down from 24 to
        // 23, and Save still disabled for that serial.
        assertTrue(out, out.contains("LICENCE=false"));
        assertTrue(out, out.contains("start Gemini only 23 more times"));
        assertTrue(out, out.contains("SAVE=false"));
    }

    @Test
    public void c_commandLineOptions() throws Exception {
        String client = GeminiClient.class.getName();
        String usage = "Gemini Unified Datamining System command line usage:";
        // Each option run gets a new empty temporary home, so the install state from test a does
        // not affect it.
        assertTrue(run(Files.createTempDirectory("h").toFile(), 60, client, "-h").contains(usage));
        String out = run(Files.createTempDirectory("h").toFile(), 60, client, "-dval", "x");
        // An invalid -dval value prints its error line and then the usage text straight after the
        // newline.
        assertTrue(out, out.contains("x is not a valid debugging severity value.\n" + usage));

        // With -con and -d the debug line must reach the child's own output. This child keeps
        // running, so it is polled and then destroyed instead of awaited.
        Process con = start(Files.createTempDirectory("h").toFile(), client, "-con", "-d");
        try {
            StringBuffer conOut = collect(con.getInputStream());
            Gui.waitFor(() -> conOut.indexOf("DEBUGGING ON") > -1);
        } finally {
            con.destroy();
        }

        // Without -con the debug line goes to Gemini/.log under the child's home and must not
        // appear on its output. read gives "" while the log is unreadable, so the wait simply
        // retries.
        File home = Files.createTempDirectory("h").toFile();
        Process logged = start(home, client, "-d");
        try {
            StringBuffer loggedOut = collect(logged.getInputStream());
            File log = new File(home, "Gemini/.log");
            Gui.waitFor(() -> log.isFile() && read(log).contains("DEBUGGING ON"));
            assertFalse(loggedOut.toString(), loggedOut.indexOf("DEBUGGING ON") > -1);
        } finally {
            logged.destroy();
        }
    }

    @Test
    public void d_windowMenuCloseWindowAboutAndQuit() throws Exception {
        // The frame started by test a in this JVM; its Window menu lists one item per open frame.
        GMainFrame main = GMainFrame.getInstance();
        assertEquals(Arrays.asList("Gemini UDS"), windowItems(main));
        // Find in Results stays disabled until results exist; newResults with two addresses,
        // called on the EDT, enables it.
        JMenuItem find = item(main, "Find in Results...");
        assertFalse(find.isEnabled());
        GResultsArea results = Gui.all(main, GResultsArea.class).get(0);
        List<AddressData> found = new ArrayList<>();
        found.add(new AddressData("http://127.0.0.1/alpha.html"));
        found.add(new AddressData("http://127.0.0.1/beta.html"));
        Gui.edt(() -> results.newResults(found));
        assertTrue(find.isEnabled());

        Gui.edt(() -> find.doClick());
        Window dialog = Gui.waitForWindow("Find in Results");
        Gui.edt(() -> Gui.all(dialog, JTextField.class).get(0).setText("alpha"));
        Gui.click(dialog, "Find");
        // Finding "alpha" opens a second frame. The wait needs it to be the current frame and the
        // menu to list the new frame before the main one.
        GFrame second = (GFrame) Gui.waitForWindow("Subsearch Results for 'alpha'");
        List<String> both = Arrays.asList("Subsearch Results for 'alpha'", "Gemini UDS");
        Gui.waitFor(() -> GFrame.getCurrentFrame() == second && windowItems(main).equals(both));
        assertEquals(both, windowItems(second));

        // Close Window disposes only that frame, so it is no longer displayable, and the main
        // frame's menu drops its item.
        Gui.edt(() -> item(second, "Close Window").doClick());
        assertFalse(second.isDisplayable());
        assertTrue(main.isShowing());
        Gui.waitFor(() -> windowItems(main).equals(Arrays.asList("Gemini UDS")));

        Gui.click(main, "About Gemini UDS");
        // The About message is recognised by its version text and closed with OK.
        Window about = Gui.waitForMessage("Version 1.3");
        assertTrue(Gui.text(about).contains("Released 4.18.2003"));
        Gui.click(about, "OK");

        Gui.click(main, "Quit");
        // Answering No to the quit question must leave the main window open.
        Gui.click(Gui.waitForMessage("Do you really want to quit?"), "No");
        Gui.waitFor(() -> Gui.findMessage("Do you really want to quit?") == null);
        assertTrue(main.isShowing());
    }

    @Test
    public void e_linksOpenInTheBrowserOfThePreference() throws Exception {
        File log = new File("browser.log");
        // Deleting the log first means the wait below can only pass on what this call writes.
        log.delete();
        // The browser preference points at the stubs/browser script under basedir; openLink must
        // start it with the URL, and the test expects the script to write exactly that URL and a
        // newline to browser.log.
        GPreferences.setCurrentBrowser(new File(System.getProperty("basedir"), "stubs/browser").getPath());
        GeminiClient.CURRENT_PLATFORM.openLink("http://127.0.0.1/page.html");
        Gui.waitFor(() -> log.isFile() && read(log).equals("http://127.0.0.1/page.html\n"));
    }

    private static List<String> windowItems(GFrame f) {
        // Menu 3 is taken to be the Window menu, and the title check fails the test otherwise.
        // Only JMenuItem children are collected, so separators are skipped.
        JMenu window = f.getJMenuBar().getMenu(3);
        assertEquals("Window", window.getText());
        List<String> items = new ArrayList<>();
        for (Component c : window.getMenuComponents()) {
            if (c instanceof JMenuItem) items.add(((JMenuItem) c).getText());
        }
        return items;
    }

    private static JMenuItem item(GFrame f, String text) {
        // Finds the item by its text anywhere in the menu bar through Gui.button.
        return (JMenuItem) Gui.button(f.getJMenuBar(), text);
    }

    private static Process start(File home, String... args) throws IOException {
        // The child uses the running JRE's java and gets user.home set to the given directory, so
        // its files go there. Under Maven Surefire the test class path is in
        // surefire.test.class.path, and java.class.path is used otherwise.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so one collector gets everything.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Runs a class in a JVM of its own and returns its output once it has ended. */
    private static String run(File home, int seconds, String... args) throws Exception {
        Process p = start(home, args);
        try {
            StringBuffer out = collect(p.getInputStream());
            // waitFor returns false if the child is still running after the limit; the message
            // then shows its output so far.
            assertTrue("still running: " + out, p.waitFor(seconds, TimeUnit.SECONDS));
            // waitFor does not wait for the collector thread, so the pause gives it time to add
            // the last output still in the pipe.
            Thread.sleep(300);
            return out.toString();
        } finally {
            // Kills a child that outlived the limit; on one that has ended it has no effect.
            p.destroy();
        }
    }

    private static StringBuffer collect(InputStream in) {
        // The StringBuffer is filled by the reader thread while the caller polls it; its methods
        // are synchronized, so both threads can use it.
        StringBuffer sb = new StringBuffer();
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                for (int n; (n = in.read(b)) > 0; ) sb.append(new String(b, 0, n));
            } catch (IOException ended) {
            }
        });
        // A daemon thread never keeps the test JVM alive. The loop stops at end of stream, and an
        // IOException after the process is destroyed also ends it quietly.
        t.setDaemon(true);
        t.start();
        return sb;
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            // Any read failure gives "" so that the waitFor conditions retry instead of throwing.
            return "";
        }
    }
}
