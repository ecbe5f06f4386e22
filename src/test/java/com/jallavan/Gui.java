package com.jallavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the program's windows in tests: a fresh user.home, the program started as from its
 * command line, windows found by title and buttons pressed by their text.
 */
public final class Gui {
    /**
     * Default timeout for waitFor, in milliseconds (20 seconds).
     */
    public static final long WAIT = 20000;

    /**
     * Points user.home at a new folder: a new install. Call it before any program class loads.
     */
    public static File freshHome() {
        // nanoTime in the name gives each call a folder of its own.
        File home = new File(System.getProperty("java.io.tmpdir"), "gemini-home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        return home;
    }

    /**
     * Starts the program with a fresh user.home (a new install), agrees to the licence and closes
     * the trial notice; returns once the main window shows.
     */
    public static void startNewInstall(String... args) throws Exception {
        freshHome();
        start(args);
        // The two clicks are queued on the event thread and run in order: the box is ticked before
        // Continue.
        Dialog licence = (Dialog) waitForWindow("Welcome to Gemini UDS!");
        click(licence, "I agree to the terms of the above license.");
        click(licence, "Continue");
        click(waitForWindow("Trial Version Notice"), "OK");
        waitFor(() -> findWindow("Gemini UDS") != null && findWindow("Gemini UDS").isShowing());
    }

    /** Runs GeminiClient.main on a thread of its own, as the launcher does. */
    public static Thread start(final String... args) {
        Thread t = new Thread(() -> {
            try {
                // The class is loaded by name, so loading Gui loads none of the program's classes
                // ahead of freshHome.
                Class.forName("com.jallavan.gemini.client.GeminiClient")
                        .getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (Exception e) {
                // The error is only printed; a test sees the failure as a timeout on the window it
                // waits for.
                e.printStackTrace();
            }
        }, "main-under-test");
        t.start();
        return t;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, WAIT);
    }

    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is always tested at least once. It is polled every 100 ms, so a wait can
        // overrun by up to one poll.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(100);
        }
    }

    /** A showing window whose title is the given one, or null. */
    public static Window findWindow(String title) {
        for (Window w : Window.getWindows()) {
            // Only frames and dialogs have titles; other windows, such as a JWindow, never match.
            String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
            // If several showing windows share the title, the first that getWindows lists is
            // returned.
            if (w.isShowing() && title.equals(t)) return w;
        }
        return null;
    }

    public static Window waitForWindow(String title) throws Exception {
        waitFor(() -> findWindow(title) != null);
        // Let the window finish showing before callers click in it.
        settle();
        return findWindow(title);
    }

    /**
     * Lets the event thread handle what showing a window posted: a JOptionPane dialog clears its
     * value then, and would forget a choice clicked before.
     */
    private static void settle() throws Exception {
        Thread.sleep(200);
        // An empty task waited for on the event thread: everything posted before it has run when
        // it returns.
        edt(() -> { });
    }

    /** The showing option pane dialog whose message holds the text, or null. */
    public static Window findMessage(String part) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            for (Component c : all(w, JOptionPane.class)) {
                Object m = ((JOptionPane) c).getMessage();
                // A message that is not a string is matched by its String.valueOf text.
                if (m != null && String.valueOf(m).contains(part)) return w;
            }
        }
        return null;
    }

    public static Window waitForMessage(String part) throws Exception {
        waitFor(() -> findMessage(part) != null);
        settle();
        return findMessage(part);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The cast is sound because collect adds only components that pass type.isInstance.
        collect(root, c -> type.isInstance(c), (List<Component>) found);
        return found;
    }

    private static void collect(Container root, Predicate<Component> p, List<Component> found) {
        for (Component c : root.getComponents()) {
            if (p.test(c)) found.add(c);
            // Depth first, a parent before its children, so results come in tree order.
            if (c instanceof Container) collect((Container) c, p, found);
        }
        // A menu's items live in its popup, not in getComponents; without this, menu items would
        // never be found.
        if (root instanceof javax.swing.JMenu) {
            for (Component c : ((javax.swing.JMenu) root).getMenuComponents()) {
                if (p.test(c)) found.add(c);
                if (c instanceof Container) collect((Container) c, p, found);
            }
        }
    }

    /** The button, check box or menu item in root with the given text. */
    public static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            // Exact text match; the first button in tree order wins.
            if (text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button '" + text + "'");
    }

    /** Presses a button as the user does, on the event thread, without waiting for it. */
    public static void click(Container root, String text) {
        final AbstractButton b = button(root, text);
        // invokeLater, so a click that opens a modal dialog does not block the test thread.
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    /** Runs code on the event thread and waits for it. */
    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The text of every label and text component in root, one line each. */
    public static String text(Container root) {
        StringBuilder sb = new StringBuilder();
        for (Component c : all(root, Component.class)) {
            // A null label text is appended as "null".
            if (c instanceof JLabel) sb.append(((JLabel) c).getText()).append('\n');
            if (c instanceof JTextComponent) sb.append(((JTextComponent) c).getText()).append('\n');
            if (c instanceof JOptionPane) sb.append(((JOptionPane) c).getMessage()).append('\n');
        }
        return sb.toString();
    }

    private Gui() {
    }
}
