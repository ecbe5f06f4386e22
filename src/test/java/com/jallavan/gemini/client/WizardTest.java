package com.jallavan.gemini.client;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.GPreferences;

/** The Search Service Wizard in the preferences, against the stand-in web server and browser. */
public class WizardTest {
    static int port;
    static SSWizardPanel wizard;
    static File browserLog = new File("browser.log");

    @BeforeClass
    public static void start() throws Exception {
        port = WebStub.start();
        Gui.startNewInstall("-con");
        Gui.click(Gui.waitForWindow("Update Search Services"), "Cancel");
        GPreferences.setCurrentBrowser(WebStub.projectRoot() + "/stubs/browser");
        Gui.click(Gui.findWindow("Gemini UDS"), "Preferences...");
        Gui.waitForWindow("Preferences");
        GPrefsDialog d = GeminiClient.getGemini().getGPrefsDialog();
        Gui.edt(() -> d.groups.setSelectedIndex(7));
        wizard = d.wizard;
    }

    static void waitStep(String n) throws Exception {
        Gui.waitFor(() -> Gui.text(wizard).contains("Current Step: " + n + ":"));
        Gui.edt(() -> { });
    }

    static void next(String button, String step) throws Exception {
        Gui.click(wizard, button);
        waitStep(step);
    }

    static void type(String text) throws Exception {
        Gui.waitFor(() -> !Gui.all(wizard, JTextField.class).isEmpty());
        Gui.edt(() -> Gui.all(wizard, JTextField.class).get(0).setText(text));
    }

    /** Steps one to three for a URL; returns the page the stand-in browser was sent to. */
    static String openPage(String url) throws Exception {
        waitStep("1");
        type(url);
        next("Next", "2");
        Gui.click(wizard, "No");
        next("Next", "3");
        browserLog.delete();
        next("Open Page", "4");
        Gui.waitFor(() -> browserLog.length() > 0);
        return Files.readAllLines(browserLog.toPath()).get(0);
    }

    static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Fills the page's form with the keywords and submits it as a browser does. */
    static void submit(String page, String keywords) throws Exception {
        Matcher form = Pattern.compile("(?is)<form([^>]*)>(.*?)</form>").matcher(page);
        assertTrue(page, form.find());
        String action = attr(form.group(1), "action");
        String method = attr(form.group(1), "method");
        StringBuilder q = new StringBuilder();
        Matcher input = Pattern.compile("(?is)<input([^>]*)>").matcher(form.group(2));
        while (input.find()) {
            String name = attr(input.group(1), "name");
            if (name == null) continue;
            String value = "text".equals(attr(input.group(1), "type")) ? keywords : attr(input.group(1), "value");
            q.append(q.length() > 0 ? "&" : "").append(name).append('=')
                    .append(URLEncoder.encode(value.replace("&amp;", "&"), "ISO-8859-1"));
        }
        System.out.println("SUBMIT " + method + " " + action + " " + q);
        if ("post".equalsIgnoreCase(method)) http("POST", action, q.toString());
        else http("GET", action + q, null);
    }

    static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)").matcher(tag);
        if (!m.find()) return null;
        String v = m.group(1);
        return v.startsWith("\"") || v.startsWith("'") ? v.substring(1, v.length() - 1) : v;
    }

    static String make(String path, String name) throws Exception {
        String page = http("GET", openPage("http://127.0.0.1:" + port + path), null);
        System.out.println("PAGE " + page);
        submit(page, "climbing roses");
        waitStep("5");
        type("climbing roses");
        next("Next", "6");
        Gui.click(wizard, "Yes");
        Gui.waitFor(() -> Gui.button(wizard, "AND / OR / NOT").isShowing());
        Gui.click(wizard, "AND / OR / NOT");
        Gui.waitFor(() -> Gui.button(wizard, "No, it only supports: ").isShowing());
        Gui.click(wizard, "No, it only supports: ");
        Gui.edt(() -> Gui.all(wizard, JComboBox.class).get(0).setSelectedItem("AND & NOT"));
        next("Next", "7");
        Gui.click(wizard, "Yes");
        next("Next", "8");
        Gui.click(wizard, "No / Don't Know");
        next("Next", "9");
        type(name);
        next("Finish", "10");
        File svc = new File(FileIO.CUSTOM_SERVICES_FOLDER, name + ".svc");
        String xml = Files.readString(svc.toPath());
        System.out.println("SVC " + xml);
        next("Start Over", "1");
        return xml;
    }

    static void tick(JTree tree, String text) throws Exception {
        Gui.edt(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
            for (int i = 0; i < tree.getRowCount(); i++) {
                if (!text.equals(tree.getPathForRow(i).getLastPathComponent().toString())) continue;
                Rectangle r = tree.getRowBounds(i);
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 8, r.y + r.height / 2, 1, false));
                return;
            }
            throw new AssertionError("no row " + text);
        });
    }

    @Test
    public void b() throws Exception {
        for (String path : new String[] {"/nothing-here", "/garden/index.html"}) {
            waitStep("1");
            type("http://127.0.0.1:" + port + path);
            next("Next", "2");
            Gui.click(wizard, "No");
            Gui.click(wizard, "Next");
            Thread.sleep(3000);
            for (java.awt.Window w : java.awt.Window.getWindows()) if (w.isShowing()) System.out.println("WIN " + w + "\n" + Gui.text(w).replaceAll("(?s)Welcome.*", ""));
            System.out.println("WIZ " + Gui.text(wizard));
            java.awt.Window m = Gui.findMessage("");
            if (m != null) Gui.click(m, "OK");
            Thread.sleep(500);
            System.out.println("WIZ2 " + Gui.text(wizard));
            if (!Gui.text(wizard).contains("Current Step: 1:")) next("Start Over", "1");
        }
    }
}
