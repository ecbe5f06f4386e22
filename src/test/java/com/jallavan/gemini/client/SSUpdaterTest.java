package com.jallavan.gemini.client;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.GPreferences;

/** The search service updater against the stand-in update server (stubs/webserver.py). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SSUpdaterTest {
    static final String UPDATER = "Update Search Services";
    static String serverURL;

    @BeforeClass
    public static void startNewInstall() throws Exception {
        serverURL = "http://127.0.0.1:" + WebStub.startAsProxy() + "/home/servlet/SSUpdater";
        Gui.startNewInstall("-con", "-ssupdate", serverURL);
    }

    /** Opens the updater as the preferences' Run Updater button does, and runs it. */
    static void runUpdater() throws Exception {
        Gui.edt(() -> new SearchServiceUpdater((JFrame) Gui.findWindow("Gemini UDS")).beginUpdateProcess());
        Gui.click(Gui.waitForWindow(UPDATER), "Run Updater");
    }

    static List<String> listed(Window w) {
        List<String> items = new ArrayList<String>();
        for (JList<?> l : Gui.all(w, JList.class))
            for (int i = 0; i < l.getModel().getSize(); i++) items.add(String.valueOf(l.getModel().getElementAt(i)));
        return items;
    }

    @Test
    public void a_aNewInstallIsDueSoTheUpdaterOpensAtStart() throws Exception {
        Window w = Gui.waitForWindow(UPDATER);
        assertTrue(Gui.text(w).contains("The updater is scheduled to run now"));
        Gui.click(w, "Cancel");
        Gui.waitFor(() -> Gui.findWindow(UPDATER) == null);
        // cancelling counts as an update: the next start is not due
        assertTrue(System.currentTimeMillis() - GPreferences.getLocalTimeOfLastUpdate() < 60000);
    }

    @Test
    public void b_offeredServicesAreListedAndTheChosenOneInstalled() throws Exception {
        runUpdater();
        Window offer = Gui.waitForWindow("Updated Search Services");
        assertEquals(Arrays.asList("Garden Search (Home and Garden)", "Sky Search (Science/Astronomy)"), listed(offer));
        for (JList<?> l : Gui.all(offer, JList.class)) {
            final JList<?> list = l;
            if (list.getModel().getSize() > 0) Gui.edt(() -> list.setSelectedIndex(0));
        }
        Gui.click(offer, "Install");
        Gui.click(Gui.waitForMessage("Install complete."), "OK");
        assertTrue(new File(FileIO.SERVICES_FOLDER, "Garden Search.svc").isFile());
        assertFalse(new File(FileIO.SERVICES_FOLDER, "Sky Search.svc").exists());

        // the reply's date is kept: the server has nothing newer
        runUpdater();
        Gui.click(Gui.waitForMessage("Your search services are up to date."), "OK");
        Gui.waitFor(() -> Gui.findWindow(UPDATER) == null);
    }

    @Test
    public void c_anUnreachableServerOrAReplyThatIsNotTheUpdateXmlAbortsTheUpdate() throws Exception {
        List<String> before = Arrays.asList(FileIO.SERVICES_FOLDER.list());
        long lastUpdate = GPreferences.getTimeOfLastUpdate();
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SearchServiceUpdater.defaultServerURL = "http://127.0.0.1:" + closed + "/home/servlet/SSUpdater";
        runUpdater();
        Gui.click(Gui.waitForMessage("Couldn't connect to update server"), "OK");

        // the stand-in's search page: HTML, not an update reply
        SearchServiceUpdater.defaultServerURL = "http://127.0.0.1:" + WebStub.port() + "/search";
        runUpdater();
        Gui.click(Gui.waitForMessage("Reply from server was mangled"), "OK");

        SearchServiceUpdater.defaultServerURL = serverURL;
        assertEquals(before, Arrays.asList(FileIO.SERVICES_FOLDER.list()));
        assertEquals(lastUpdate, GPreferences.getTimeOfLastUpdate());
    }
}
