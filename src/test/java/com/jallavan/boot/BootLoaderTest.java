package com.jallavan.boot;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;

import javax.swing.JFrame;

import org.junit.Test;

import com.jallavan.Gui;

/**
 * The launcher starts the program from the installation: the working directory of the tests,
 * whose lib/ the build fills with the application jar and its dependency jars.
 */
public class BootLoaderTest {

    /**
     * Starts the program under the launcher as a new install; returns its main window once the
     * launcher's main has returned (the start has applied the proxy preference by then).
     */
    public static JFrame startNewInstallUnderLauncher(String... args) throws Exception {
        Gui.freshHome();
        Thread launcher = new Thread(() -> {
            try {
                // Throwable is caught so a failure of the launcher is printed rather than lost
                // with the thread.
                BootLoader.main(args);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, "main-under-test");
        launcher.start();
        // The licence appears while the launcher's main is still running on its own thread.
        Dialog licence = (Dialog) Gui.waitForWindow("Welcome to Gemini UDS!");
        Gui.click(licence, "I agree to the terms of the above license.");
        Gui.click(licence, "Continue");
        Gui.click(Gui.waitForWindow("Trial Version Notice"), "OK");
        // If main has not returned within WAIT, the test goes on anyway.
        launcher.join(Gui.WAIT);
        // This dialog may or may not appear; it is cancelled only if it shows.
        if (Gui.findWindow("Update Search Services") != null) Gui.click(Gui.findWindow("Update Search Services"), "Cancel");
        return (JFrame) Gui.waitForWindow("Gemini UDS");
    }

    @Test
    public void loadsTheProgramFromTheLibraryFolder() throws Exception {
        JFrame main = startNewInstallUnderLauncher("-con");
        ClassLoader loader = main.getClass().getClassLoader();
        // The main window's class must come from the launcher's loader, not the test class path.
        assertTrue(loader instanceof JarClassLoader);
        assertTrue(((JarClassLoader) loader).isActive());
        // the same class on the test class path is another class: this one came from lib/
        assertNotSame(Class.forName(main.getClass().getName()), main.getClass());
    }
}
