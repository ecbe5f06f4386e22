/*
 * Walks the preferences' search service wizard through its steps and acts as the user's browser in
 * between. The browser preference points at a script that writes each URL it is given to
 * browser.log; openPage fetches the page at that URL, and submit fills in and sends its first form
 * as a browser would, after which the wizard moves on. create runs every step with fixed answers
 * and parses the saved .svc file into a SearchServiceSpec for the tests to check. The tests run in
 * name order on one program instance, and a default uncaught-exception handler collects exceptions
 * from any thread so that c and d can check that Start Over at awkward moments threw none.
 */
package com.jallavan.gemini.client;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.SSQueryOperator;
import com.jallavan.gemini.SearchServiceSpec;
import com.jallavan.gemini.XMLIO;

/**
 * The Search Service Wizard of the preferences against the stand-in web server (its search pages)
 * and the stand-in browser (stubs/browser records the page the wizard opens; the test then fills
 * in and submits that page's form as a browser does).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WizardTest {
    /**
     * Deleted before each Open Page so the wait sees only the URL written for it.
     */
    static final File BROWSER_LOG = new File("browser.log");
    /**
     * Base address of the WebStub server, set once in start.
     */
    static String site;
    /**
     * The wizard panel of the open preferences dialog, set by openWizard and used by every step
     * helper.
     */
    static SSWizardPanel wizard;
    /**
     * Filled by the handler installed in start and compared with an empty list.
     */
    static final List<Throwable> uncaught = new ArrayList<Throwable>();

    @BeforeClass
    public static void start() throws Exception {
        site = "http://127.0.0.1:" + WebStub.start();
        Gui.startNewInstall("-con");
        // A new install opens the updater at start, and it is cancelled before the browser
        // preference is set.
        Gui.click(Gui.waitForWindow("Update Search Services"), "Cancel");
        GPreferences.setCurrentBrowser(WebStub.projectRoot() + "/stubs/browser");
        // The default handler catches exceptions from every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    }

    /** Preferences, Search Services: the wizard, at step one. */
    static void openWizard() throws Exception {
        if (Gui.findWindow("Preferences") == null) Gui.click(Gui.findWindow("Gemini UDS"), "Preferences...");
        Gui.waitForWindow("Preferences");
        GPrefsDialog d = GeminiClient.getGemini().getGPrefsDialog();
        // Group 7 of the preferences holds the wizard.
        Gui.edt(() -> d.groups.setSelectedIndex(7));
        wizard = d.wizard;
        waitStep("1");
    }

    static void waitStep(String n) throws Exception {
        // The colon after the number keeps step 1 from matching step 10. The empty task on the EDT
        // runs only after the events queued ahead of it, so the step's components are built before
        // the caller goes on.
        Gui.waitFor(() -> Gui.text(wizard).contains("Current Step: " + n + ":"));
        Gui.edt(() -> { });
    }

    static void press(String button, String step) throws Exception {
        Gui.click(wizard, button);
        waitStep(step);
    }

    static void type(String text) throws Exception {
        // Waits until the step has a text field, then fills the first one.
        Gui.waitFor(() -> !Gui.all(wizard, JTextField.class).isEmpty());
        Gui.edt(() -> Gui.all(wizard, JTextField.class).get(0).setText(text));
    }

    /** Steps one and two (no login) for the page at path. */
    static void enter(String path) throws Exception {
        openWizard();
        type(site + path);
        press("Next", "2");
        Gui.click(wizard, "No");
        // Ends without waiting for step 3; the caller waits for the step it expects next.
        Gui.click(wizard, "Next");
    }

    /** Step three: Open Page; returns the page at the address the stand-in browser was given. */
    static String openPage() throws Exception {
        waitStep("3");
        BROWSER_LOG.delete();
        press("Open Page", "4");
        // The log is non-empty once the script has written the URL; its first line is then fetched
        // with a plain GET.
        Gui.waitFor(() -> BROWSER_LOG.length() > 0);
        return http(Files.readAllLines(BROWSER_LOG.toPath()).get(0), null);
    }

    /**
     * Sends a form-encoded POST when postBody is given and a GET otherwise. ISO-8859-1 both ways
     * maps bytes one to one, so the page can be sent back unchanged in test d.
     */
    static String http(String url, String postBody) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (postBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(postBody.getBytes("ISO-8859-1"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    /** Submits the page's form as a browser does, its text field holding the keywords. */
    static void submit(String page, String keywords) throws Exception {
        // Only the first form counts, matched with case ignored and across lines. Each named input
        // adds name=value: a text input carries the keywords and any other its value with &amp;
        // turned back into &. For example, a text q and a hidden src with value "a&amp;b" give
        // "q=climbing+roses&src=a%26b". A post form sends this as the body; any other replaces the
        // action's query string with it.
        Matcher form = Pattern.compile("(?is)<form([^>]*)>(.*?)</form>").matcher(page);
        assertTrue(page, form.find());
        StringBuilder data = new StringBuilder();
        Matcher input = Pattern.compile("(?is)<input([^>]*)>").matcher(form.group(2));
        while (input.find()) {
            String name = attr(input.group(1), "name");
            if (name == null) continue;
            String value = "text".equals(attr(input.group(1), "type")) ? keywords : attr(input.group(1), "value").replace("&amp;", "&");
            data.append(data.length() > 0 ? "&" : "").append(name).append('=').append(URLEncoder.encode(value, "ISO-8859-1"));
        }
        String action = attr(form.group(1), "action");
        if ("post".equalsIgnoreCase(attr(form.group(1), "method"))) http(action, data.toString());
        else http(action.replaceAll("\\?.*", "") + "?" + data, null);
    }

    static String attr(String tag, String name) {
        // The value may be in double quotes, single quotes or bare up to a space or >, and spaces
        // may stand around the =; quotes are stripped, and null means the attribute is absent. For
        // example, action = "/results" gives /results.
        Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)").matcher(tag);
        if (!m.find()) return null;
        String v = m.group(1);
        return v.startsWith("\"") || v.startsWith("'") ? v.substring(1, v.length() - 1) : v;
    }

    /**
     * The wizard's ten steps for the search page at path: sample query "climbing roses", boolean
     * operators AND & NOT only, quotes, links inside the site. Returns the saved service.
     */
    static SearchServiceSpec create(String path, String name) throws Exception {
        // After the form is sent the wizard reaches step 5, where the same sample query is typed.
        enter(path);
        submit(openPage(), "climbing roses");
        waitStep("5");
        type("climbing roses");
        press("Next", "6");
        Gui.click(wizard, "Yes");
        // Each answer shows the next choice, so the code waits for a button to show before
        // clicking it.
        Gui.waitFor(() -> Gui.button(wizard, "AND / OR / NOT").isShowing());
        Gui.click(wizard, "AND / OR / NOT");
        Gui.waitFor(() -> Gui.button(wizard, "No, it only supports: ").isShowing());
        Gui.click(wizard, "No, it only supports: ");
        Gui.edt(() -> Gui.all(wizard, JComboBox.class).get(0).setSelectedItem("AND & NOT"));
        press("Next", "7");
        Gui.click(wizard, "Yes");
        press("Next", "8");
        Gui.click(wizard, "No / Don't Know");
        press("Next", "9");
        type(name);
        press("Finish", "10");
        File svc = new File(FileIO.CUSTOM_SERVICES_FOLDER, name + ".svc");
        // The saved file is read from the custom services folder and parsed, then Start Over
        // leaves the wizard at step one for the next test.
        SearchServiceSpec spec = XMLIO.createSearchServiceSpec(Files.readString(svc.toPath()));
        press("Start Over", "1");
        return spec;
    }

    static Map<Object, Boolean> operators(SearchServiceSpec spec) {
        Map<Object, Boolean> ops = new HashMap<Object, Boolean>();
        // Maps each operator's operand to whether it is supported; a later operator with the same
        // operand replaces the earlier one.
        for (Object o : spec.getQueryOperators()) ops.put(((SSQueryOperator) o).getOperand(), ((SSQueryOperator) o).isSupported());
        return ops;
    }

    @Test
    public void a_aServiceMadeFromTheSearchPageIsSavedListedAndSearches() throws Exception {
        SearchServiceSpec spec = create("/search", "Stand-in Search");
        assertEquals("GET", spec.getType());
        assertEquals(site + "/results", spec.getURL());
        assertEquals("q", spec.getKeywordKey());
        // The keyword key q is the only property kept from the form.
        assertEquals(Arrays.asList("q"), new ArrayList<Object>(spec.getSSProperties().keySet()));
        Map<Object, Boolean> ops = operators(spec);
        assertEquals(Boolean.TRUE, ops.get(SSQueryOperator.AND));
        assertEquals(Boolean.TRUE, ops.get(SSQueryOperator.NOT));
        assertEquals(Boolean.FALSE, ops.get(SSQueryOperator.OR));
        assertEquals(Boolean.TRUE, ops.get(SSQueryOperator.QUOTE));

        // listed in the query's service tree: tick it alone and search
        Gui.click(Gui.findWindow("Preferences"), "Cancel");
        GQueryArea query = GeminiClient.getGemini().getGQueryArea();
        JTree tree = query.seTree;
        // Rows are expanded until the count stops growing, since the loop reads it again after
        // each expansion. A MOUSE_CLICKED is sent 8 pixels into the matching row, where the check
        // box is taken to be, and return ends the task; fail runs only when no row matches.
        Gui.edt(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
            for (int i = 0; i < tree.getRowCount(); i++) {
                if (!"Stand-in Search".equals(tree.getPathForRow(i).getLastPathComponent().toString())) continue;
                Rectangle r = tree.getRowBounds(i);
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 8, r.y + r.height / 2, 1, false));
                return;
            }
            fail("not in the service tree");
        });
        JLabel primary = Gui.all(query, JLabel.class).stream().filter(l -> "Primary Terms".equals(l.getText())).findFirst().get();
        Gui.edt(() -> Gui.all(primary.getParent(), JTextField.class).get(0).setText("pruning"));
        Gui.click(query, "Start Query");
        // Waiting for the search to start first keeps the second wait from passing before it has
        // begun.
        Gui.waitFor(() -> GeminiClient.getGemini().isSearchRunning());
        Gui.waitFor(() -> !GeminiClient.getGemini().isSearchRunning(), 60000);
        List<?> results = Gui.all(Gui.findWindow("Gemini UDS"), GResultsArea.class).get(0).getResultsAsShown();
        assertFalse(results.isEmpty());
        for (Object o : results) assertEquals("Stand-in Search", ((AddressData) o).getCullSource());
        // Every result comes from the new service, and the first is the garden page.
        assertEquals(site + "/garden/roses.html", ((AddressData) results.get(0)).getAddress());
    }

    @Test
    public void b_aPostFormMakesAPostService() throws Exception {
        SearchServiceSpec spec = create("/search-post", "Posted Search");
        // A form with method post makes a POST service with the same URL and key.
        assertEquals("POST", spec.getType());
        assertEquals(site + "/results", spec.getURL());
        assertEquals("q", spec.getKeywordKey());
    }

    @Test
    public void c_a404OrAPageWithoutAFormIsRefusedAndStartOverGoesBackToStepOne() throws Exception {
        // A page that fails to load returns the wizard to step one after the message.
        enter("/no-such-page");
        Gui.click(Gui.waitForMessage("The URL you entered could not be loaded."), "OK");
        waitStep("1");

        enter("/garden/index.html");
        // A page without a form gives its own message; Start Over then returns to step one.
        Gui.click(Gui.waitForMessage("The page does not appear to\ncontain any search forms."), "OK");
        Gui.waitFor(() -> Gui.findMessage("search forms") == null);
        press("Start Over", "1");

        // Start Over while the wizard waits for the sample query stops its server quietly
        enter("/search");
        openPage();
        press("Start Over", "1");
        Gui.waitFor(() -> {
            // The probe socket binds only once the wizard's server has released the port, and
            // try-with-resources closes it at once. The pause then lets any late exception reach
            // the handler before the check.
            try (ServerSocket s = new ServerSocket(SearchServiceWizard.DEFAULT_WIZARD_PORT)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        Thread.sleep(500);
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    @Test
    public void d_startOverWhileThePageLoadsLeavesTheWizardAtStepOne() throws Exception {
        // The page is fetched from the real server first, to be sent later by hand.
        byte[] page = http(site + "/search", null).getBytes("ISO-8859-1");
        // This socket accepts the wizard's request but does not answer, so the page stays loading.
        try (ServerSocket slow = new ServerSocket(0)) {
            openWizard();
            type("http://127.0.0.1:" + slow.getLocalPort() + "/search");
            press("Next", "2");
            Gui.click(wizard, "No");
            Gui.click(wizard, "Next");
            // the page comes once the wizard is back at step one
            try (Socket c = slow.accept()) {
                // Start Over happens first, and only then is a minimal HTTP/1.0 reply with the
                // saved page sent; closing the connection ends the reply.
                press("Start Over", "1");
                c.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                c.getOutputStream().write(page);
            }
        }
        // The pause and the empty EDT task let late handling of the page run before checking that
        // nothing was thrown and the wizard is still at step one.
        Thread.sleep(1000);
        Gui.edt(() -> { });
        assertEquals(new ArrayList<Throwable>(), uncaught);
        assertTrue(Gui.text(wizard).contains("Current Step: 1:"));
    }

    @Test
    public void e_aFormWhoseActionHasSpacesAroundTheEqualsSignIsRewritten() throws Exception {
        // With spaces around its =, the relative action /results must still be found and rewritten
        // to the full address under site, taken from the page address site/search.
        String page = SearchServiceWizard.getWizardSearchPage("<html><head></head><body><form action = \"/results\"><input name=q></form></body></html>",
                site + "/search", SearchServiceWizard.DEFAULT_WIZARD_PORT);
        assertTrue(page, page.contains("value=\"" + site + "/results\""));
    }
}
