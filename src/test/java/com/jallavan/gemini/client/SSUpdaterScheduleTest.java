package com.jallavan.gemini.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

import com.jallavan.Gui;

/**
 * A later start whose last update is recent: the scheduled updater stays shut. (SSUpdaterTest
 * has the due case; the program starts once per JVM, hence a class of its own.)
 */
public class SSUpdaterScheduleTest {
    @Test
    public void aRecentUpdateDoesNotOpenTheUpdaterAtStart() throws Exception {
        // what an earlier run leaves: licence agreed, updater cancelled or run an hour ago
        File gemini = new File(Gui.freshHome(), "Gemini");
        gemini.mkdirs();
        Properties p = new Properties();
        p.setProperty("licenseOk", "true");
        // The last update is an hour ago, so the updater is not due at this start.
        p.setProperty("lastUpdateTimeLocal", Long.toString(System.currentTimeMillis() - 3600000));
        try (OutputStream out = new FileOutputStream(new File(gemini, "default.preferences"))) {
            p.store(out, null);
        }
        Thread main = Gui.start("-con");
        Gui.click(Gui.waitForWindow("Trial Version Notice"), "OK");
        // Once the start thread has ended, any updater the start opens would already be showing.
        main.join(Gui.WAIT);
        assertFalse(main.isAlive());
        assertNotNull(Gui.findWindow("Gemini UDS"));
        assertNull(Gui.findWindow("Update Search Services"));
    }
}
