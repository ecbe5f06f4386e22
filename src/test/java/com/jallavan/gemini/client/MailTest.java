/*
 * Starts a GreenMail SMTP server on a local port, points the program at it, and runs one search
 * for "garden" with every service ticked. Each test fills in the Email Search Results dialog
 * through fill and reads what GreenMail received. The mailboxes are emptied before each test, so
 * every count starts from zero. Between them the tests cover HTML mail with all results and a
 * note, plain text with only two ticked rows, and refusal of a bad From address or an empty host.
 */
package com.jallavan.gemini.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.MailFieldType;
import com.jallavan.gemini.client.resultstable.ResultsTable;
import com.jallavan.gemini.client.resultstable.ResultsTableModel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Email Results... after a search against the stand-in web server, sent to GreenMail.
 */
public class MailTest {
    static GreenMail smtp;
    static GMainFrame frame;

    @BeforeClass
    public static void searchFirst() throws Exception {
        // The real port is read back from the started server and passed on through mail.smtp.port.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        // MailSender reads its settings from the system properties: the port as on the command line
        System.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
        WebStub.startAsProxy();
        Gui.startNewInstall();
        Gui.click(Gui.waitForWindow("Update Search Services"), "Cancel");
        GeminiClient g = GeminiClient.getGemini();
        frame = g.getGMainFrame();
        JTree services = Gui.all(frame, JTree.class).get(0);
        JTextField primary = null;
        for (JLabel l : Gui.all(frame, JLabel.class))
            if ("Primary Terms".equals(l.getText())) primary = Gui.all(l.getParent(), JTextField.class).get(0);
        // primary is copied into a variable that is never reassigned, so the lambda below can use
        // it.
        JTextField terms = primary;
        Gui.edt(() -> {
            // ticks the search services (the first row), as a click does
            Rectangle r = services.getRowBounds(0);
            services.dispatchEvent(new MouseEvent(services, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false));
            terms.setText("garden");
        });
        Gui.click(frame, "Start Query");
        Gui.waitFor(() -> g.getCurrentSearch() != null);
        Gui.waitFor(() -> !g.isSearchRunning(), 120000);
        // The selection test ticks rows 0 and 2, so at least three results must be listed.
        Gui.waitFor(() -> results().size() > 2);
    }

    @AfterClass
    public static void stop() {
        smtp.stop();
    }

    @Before
    public void emptyMailboxes() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
    }

    @Test
    public void allResultsAsHtmlWithNote() throws Exception {
        // The format button labels end with a space, as in "HTML ", and are given exactly so.
        Window d = fill("me@example.org", "127.0.0.1", "All results", "HTML ", "Roses for Bob");
        Gui.click(Gui.waitForMessage("Your email was sent successfully."), "OK");
        Gui.waitFor(() -> !d.isShowing());
        MimeMessage[] got = smtp.getReceivedMessages();
        assertEquals(1, got.length);
        assertEquals("Garden results", got[0].getSubject());
        String body = (String) got[0].getContent();
        // The note must appear in the body, and the "<!--NOTE-->" marker must no longer be there.
        assertTrue(body, body.contains("Roses for Bob") && !body.contains("<!--NOTE-->"));
        List<AddressData> all = results();
        // Splitting on "<a href=" gives one more piece than there are links, so each result must
        // have exactly one link.
        assertEquals(body, all.size(), body.split("<a href=").length - 1);
        for (AddressData ad : all)
            assertTrue(ad.getAddress(), body.contains("<a href=\"" + ad.getAddress() + "\">"));
    }

    @Test
    public void onlySelectedResultsAsPlainText() throws Exception {
        ResultsTable table = Gui.all(frame, ResultsTable.class).get(0);
        ResultsTableModel model = (ResultsTableModel) table.getModel();
        Set<String> chosen = new TreeSet<>();
        // Rows 0 and 2 are ticked by a click at the middle of their check-box cell in column 0.
        for (int row : new int[] {0, 2}) {
            chosen.add(model.getResultAtRow(row).getAddress());
            // a click on the row's check box, as the user makes it
            Gui.edt(() -> {
                Rectangle r = table.getCellRect(row, 0, true);
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        r.x + r.width / 2, r.y + r.height / 2, 1, false));
            });
        }
        Window d = fill("me@example.org", "127.0.0.1", "Only selected results", "Plain Text ", "");
        Gui.click(Gui.waitForMessage("Your email was sent successfully."), "OK");
        Gui.waitFor(() -> !d.isShowing());
        MimeMessage[] got = smtp.getReceivedMessages();
        assertEquals(1, got.length);
        String body = (String) got[0].getContent();
        Set<String> listed = new TreeSet<>();
        for (String line : body.split("\r?\n"))
            if (line.startsWith("http://")) listed.add(line);
        assertEquals(body, chosen, listed);
    }

    @Test
    public void badFromOrNoHostIsRefused() throws Exception {
        // A From address with two "@" signs must be refused.
        Window d = fill("me@@example.org", "127.0.0.1", "All results", "HTML ", "");
        Gui.click(Gui.waitForMessage("'From:' field are not formatted properly."), "OK");
        // The same dialog is filled again, this time with an empty host.
        fill(d, "me@example.org", "", "All results", "HTML ", "");
        Gui.click(Gui.waitForMessage("Please provide a proper SMTP email"), "OK");
        Gui.edt(() -> { });
        // After both refusals the dialog stays open; it is then closed, and no mail may have
        // arrived.
        assertTrue(d.isShowing());
        Gui.edt(() -> d.dispose());
        Thread.sleep(500);
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    /** Opens File > Email Results..., fills it in and presses Send Email; returns the dialog. */
    private static Window fill(String from, String host, String which, String format, String note) throws Exception {
        Gui.click(frame.getJMenuBar(), "Email Results...");
        Window d = Gui.waitForWindow("Email Search Results");
        fill(d, from, host, which, format, note);
        return d;
    }

    private static void fill(Window d, String from, String host, String which, String format, String note) throws Exception {
        Gui.edt(() -> {
            for (MailFieldComponent f : Gui.all(d, MailFieldComponent.class)) {
                MailFieldType t = f.getType();
                // Each mail field is filled by its type: To and Subject get fixed values, From and
                // Host come from the arguments, and any other field is cleared.
                Gui.all(f, JTextComponent.class).get(0).setText(t == MailFieldType.TO ? "bob@example.org"
                        : t == MailFieldType.FROM ? from : t == MailFieldType.SUBJECT ? "Garden results"
                        : t == MailFieldType.HOST ? host : "");
            }
            Gui.all(d, JTextArea.class).get(0).setText(note);
            // Both choices are made with doClick on the event thread, before Send Email is
            // pressed.
            Gui.button(d, which).doClick();
            Gui.button(d, format).doClick();
        });
        Gui.click(d, "Send Email");
    }

    @SuppressWarnings("unchecked")
    private static List<AddressData> results() {
        // Returns a copy, so the tests never work on the list the results area holds.
        return new ArrayList<>(GeminiClient.getCurrentResultsArea().getAllResults());
    }
}
