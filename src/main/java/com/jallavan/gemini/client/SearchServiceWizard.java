/*
 * Rewrites a search page's HTML so that each form with an action attribute submits to a local
 * wizard address, and later turns the HTTP request such a form sends back into a
 * SearchServiceSpec. getWizardSearchPage first makes sure the page has a base tag with an href. It
 * then points each form's action at the local machine's address, the given port and the request
 * path, and adds a hidden field holding the form's original action resolved to an absolute URL.
 * createSSSpecFromRequest reverses this: it reads the method and parameters from the raw request,
 * takes the hidden field back out as the target URL and passes the rest on as search parameters.
 * The request path and hidden field name are the contract shared by the two halves.
 */
package com.jallavan.gemini.client;

import com.jallavan.gemini.AddressUtils;
import com.jallavan.gemini.SearchServiceSpec;

import java.awt.Point;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class SearchServiceWizard {

    /**
     * Thrown when the scan changed no form at all, including pages whose forms all lack an action
     * attribute.
     */
    private static final String NO_FORMS_MSG =
        "The page does not appear to\n" +
        "contain any search forms.  Please check\n" +
        "your entered URL, and try again.";

    private static final String ILLEGAL_REQUEST =
        "The search service sent the wizard an\n" +
        "illegal request that cannot be processed.";

    /**
     * Path and query mark that every rewritten form submits to; for GET, createSSSpecFromRequest
     * reads the parameters right after it.
     */
    private static final String REQUEST_URL = "/gemini?";
    /**
     * Name of the hidden input that carries each form's original action; it is removed from the
     * parameters before they become the spec's parameters.
     */
    private static final String SAVED_ACTION_ATTR = "GSavedAction";

    public static final String WIZ_SEARCH_PAGE_NAME = "WizFrameBottom.html";

    public static final int DEFAULT_WIZARD_PORT = 45069;

    public static final String GET_LOCALHOST_ERROR =
          "An internal error caused Gemini to be unable\n" +
          "to determine your local internet address (IP). This\n" +
          "wizard cannot continue.";

    /**
     * Adds the base tag before rewriting the forms, so relative links in the page still resolve
     * against the original URL while the form actions no longer do. Throws WizardException if the
     * local address cannot be found, the page has no rewritable form, or no base URL can be found
     * for it.
     */
    public static String getWizardSearchPage(String html, String url,
            int port) throws WizardException {

        String htmlWithHead=insertHeadAndBase(html, url);
        try {
            // The local machine's address becomes the host of each rewritten action, so form
            // submissions are sent to this machine on the given port.
            return alterFormTags(htmlWithHead, url,
                    InetAddress.getLocalHost(), port);
        } catch (UnknownHostException e) {
            throw new WizardException(GET_LOCALHOST_ERROR);
        }
    }
    
    public static SearchServiceSpec createSSSpecFromRequest(String req)
        throws WizardException {
        int firstSpace=req.indexOf(" ");
        if (firstSpace<0) throw new WizardException(ILLEGAL_REQUEST);
        int secondSpace=req.indexOf(" ", firstSpace+1);
        // The request line is cut before its second space, dropping the protocol version: "GET
        // /gemini?q=a HTTP/1.0" becomes "GET /gemini?q=a".
        String firstLine=req.substring(0, secondSpace).trim();
        
        String GET="GET";
        String POST="POST";
        String method;
        
        // Only all-upper-case or all-lower-case method names are recognized; any other method is
        // rejected.
        if (firstLine.startsWith(GET) || firstLine.startsWith("get")) {
            method=GET;
        }
        else if (firstLine.startsWith(POST) || firstLine.startsWith("post")) {
            method=POST;
        }
        else {
            throw new WizardException("The search service uses a non-standard query\n" +
            "method that this wizard cannot process.");
        }

        String params;
        if (method.equals(GET)) {
            // For GET the parameters are the query string after the request path, up to the next
            // space or the end of the line.
            int questIndex=firstLine.indexOf(REQUEST_URL);
            if (questIndex<0) {
                throw new WizardException(ILLEGAL_REQUEST);
            }
            int space=firstLine.indexOf(" ", questIndex+2);
            if (space<0) space=firstLine.length();
            params=firstLine.substring(questIndex+REQUEST_URL.length(), 
                space).trim();
        }
        else {
            // For POST the body is taken to start two characters after the last carriage return in
            // the request, skipping that CR LF pair.
            int lastCRLF=req.lastIndexOf('\r');
            if (lastCRLF<0) {
                throw new WizardException(ILLEGAL_REQUEST);
            }
            params=req.substring(lastCRLF+2, req.length()).trim();
        }
        
        SearchServiceSpec.SSParameterHash paramTable=new SearchServiceSpec.SSParameterHash();
        // Pairs are split on '&', and a pair without '=' makes the whole request illegal; keys are
        // kept as sent, while values are URL-decoded.
        StringTokenizer tokenizer=new StringTokenizer(params, "&");
        while (tokenizer.hasMoreTokens()) {
            String pair=tokenizer.nextToken();
            int equals=pair.indexOf("=");
            if (equals<0) throw new WizardException(ILLEGAL_REQUEST);
            String key=pair.substring(0, equals);
            String value=pair.substring(equals+1, pair.length());
            Object existing=paramTable.get(key);
            String[] values;
            // A repeated key grows its array by one, with the newest value at index 0 and older
            // ones shifted right: "a=1&a=2" yields a -> ["2", "1"].
            if (existing!=null) {
                String[] previous=(String[]) existing;
                values=new String[previous.length+1];
                System.arraycopy(previous, 0, values, 1, previous.length);
            }
            else {
                values=new String[1];
            }
            values[0]=URLDecoder.decode(value);
            paramTable.put(key, values);
        }

        // The hidden field must be present; if it was sent more than once, index 0 (the last value
        // sent) becomes the action.
        Object savedActions=paramTable.remove(SAVED_ACTION_ATTR);
        if (savedActions==null || !(savedActions instanceof String[])) {
            throw new WizardException(ILLEGAL_REQUEST);                
        }
        
        try {
            return new SearchServiceSpec(method, ((String[]) savedActions)[0], 
                paramTable);        
        }
        catch (IllegalArgumentException e) {
            if (com.jallavan.Runtime.DEBUG) e.printStackTrace();
            throw new WizardException(ILLEGAL_REQUEST);
        }
    }
    
    /**
     * Finds form tags in a lower-cased copy and edits the original-case text at the same offsets,
     * so the two strings must stay the same length and be rebuilt together after each edit. Each
     * form whose start tag holds an action attribute gets a new action and a hidden input right
     * after the tag's '>'.
     */
    private static final String alterFormTags(String html, String url,
            InetAddress addr, int port) throws WizardException {

        String realHTML=html;
        String lowerHTML=realHTML.toLowerCase();
        String baseURL=AddressUtils.getBaseURL(html, url);
        
        if (baseURL==null) // Malformed doc
            throw new WizardException("The provided URL does not appear to be a valid\n" +
            "webpage. Please check the URL and try again.");
        
        int lastOffset=0;
        int formsAltered=0;

        while (true) {

            int formStart=lowerHTML.indexOf("<form", lastOffset);
            // The spaced form "< form" is tried only when no "<form" appears anywhere after the
            // offset.
            if (formStart<0) formStart=lowerHTML.indexOf("< form", lastOffset);
            
            if (formStart<0) {
                if (formsAltered==0) throw new WizardException(NO_FORMS_MSG);
                else return realHTML;
            }
            
            int endBracket=lowerHTML.indexOf(">", formStart+2);

            int actionStart=lowerHTML.indexOf("action", formStart+2);
                
            // An "action" found after the tag's '>' belongs to later markup, so this form is
            // skipped and the scan resumes just past "<form".
            if (actionStart<0 || actionStart>endBracket) {
                lastOffset=formStart+5;
                continue;
            }

            // The search starts just past the value's first character (its opening quote, as in
            // 'action="'), after any spaces around the '=', so the value's own spaces are not
            // included. The value ends at the next space, or at '>' if that comes first.
            int valueStart=lowerHTML.indexOf("=", actionStart)+1;
            while (valueStart<endBracket && lowerHTML.charAt(valueStart)==' ') valueStart++;
            // The end is clamped to the tag's '>', so the replaced span never runs past the form's
            // start tag.
            int actionEnd=lowerHTML.indexOf(" ", valueStart+1);
            if (actionEnd<0 || actionEnd>endBracket) {
                actionEnd=endBracket;
            }
            int equals=lowerHTML.indexOf("=", actionStart);
            // If no '=' lies between "action" and the value's end, the word is not an attribute
            // assignment, and the scan resumes from that word.
            if (equals<0 || equals>actionEnd) {
                lastOffset=actionStart;
                continue;
            }
                
            // The raw value runs from after '=' to the end found above, and one leading and one
            // trailing quote are stripped, so "/find" given in single or double quotes becomes
            // /find.
            String savedAction=realHTML.substring(equals+1, actionEnd).trim();
            char check=savedAction.charAt(0);
            if (check=='"' || check=='\'') savedAction=
                savedAction.substring(1, savedAction.length());

            check=savedAction.charAt(savedAction.length()-1);
            if (check=='"' || check=='\'') savedAction=savedAction.substring(0, 
                savedAction.length()-1);

            try {
                // Relative actions are resolved against the base URL, so "find.cgi" on a page
                // whose base ends in "/dir/" becomes that base followed by "find.cgi".
                URL fullSavedAction=new URL(new URL(baseURL), savedAction);
                savedAction=fullSavedAction.toExternalForm();
            }
            catch (MalformedURLException e) {
                if (com.jallavan.Runtime.DEBUG) e.printStackTrace();
                throw new WizardException("An error occurred attempting to process the\n" +
                "search service page.");
            }


            // The hidden input goes in after the '>' before the action is replaced. The action
            // span lies before that '>', so this insertion does not move it, whereas replacing
            // first would shift endBracket. The saved URL is escaped so its quotes cannot end the
            // value attribute early.
            StringBuffer sb=new StringBuffer(realHTML);
            sb.insert(endBracket+1, "<input type=\"hidden\" name=\"" + SAVED_ACTION_ATTR +
            "\" value=\"" + escapeAttribute(savedAction) + "\">");
            
            String actionAddr="\"http://" + addr.getHostAddress() + ':' +
                port + REQUEST_URL + "\"";
            
            // The whole span from "action" through the old value, including its quotes, becomes
            // the new double-quoted action.
            sb.replace(actionStart, actionEnd, "action=" + actionAddr);
            realHTML=sb.toString();
            // The edits moved the offsets, so the lower-case copy is rebuilt from the new text to
            // keep the two aligned.
            lowerHTML=realHTML.toLowerCase();
            lastOffset=endBracket+1;
            formsAltered++;
            
        }
    }
    
    /**
     * Without a head start tag before the body, a head holding the base is inserted just after the
     * html start tag, or at offset 0 if there is none. When there is a head, a base is added right
     * after its start tag, unless a base with an href already exists anywhere in the page.
     */
    private static final String insertHeadAndBase(String html, String url) 
        throws WizardException {
            
        String lowerHTML=html.toLowerCase();
        
        Point headRange=findHeadTag(lowerHTML);
        if (headRange==null) {
            Point htmlRange=findHTMLTag(lowerHTML);
            if (htmlRange==null) htmlRange=new Point(0, 0);
            StringBuffer sb=new StringBuffer(html);
            sb.insert(htmlRange.y, 
                "<head><base href=\"" + escapeAttribute(url) + "\"></head>");
            return sb.toString();
        }
        else {
            Point baseRange=findBaseTag(lowerHTML);
            if (baseRange==null) {
                // Use the start tag end as an index
                StringBuffer sb=new StringBuffer(html);
                sb.insert(headRange.y, "<base href=\"" + escapeAttribute(url) + "\">");
                return sb.toString();
            }
            else return html; // correct Base is present
        }
    }

    /**
     * Replaces the five characters that are special in attribute values with entities so the
     * result can sit inside double quotes: a&b"c becomes a&amp;b&quot;c.
     */
    private static String escapeAttribute(String s) {
        StringBuffer sb=new StringBuffer(s.length());
        for (int i=0; i<s.length(); i++) {
            char c=s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Like the two finders below, expects lower-case input and returns a Point used as a range.
     * Its x is where the tag starts and its y is just past its '>', where content following the
     * start tag is inserted.
     */
    private static final Point findHTMLTag(String html) { 

        int htmlStart=html.indexOf("<html");
        if (htmlStart<0) htmlStart=html.indexOf("< html");
        if (htmlStart<0) return null;
        int htmlEnd=html.indexOf(">", htmlStart);
        return new Point(htmlStart, htmlEnd+1);
    }

    private static final Point findHeadTag(String html) {

        // With no body tag the limit is Integer.MAX_VALUE, so any head tag counts; otherwise a
        // head after the body start is ignored.
        int bodyStart=html.indexOf("<body");
        if (bodyStart<0) bodyStart=html.indexOf("< body");
        if (bodyStart<0) bodyStart=Integer.MAX_VALUE;

        int headStart=html.indexOf("<head");
        if (headStart<0) headStart=html.indexOf("< head");
        if (headStart<0 || headStart>bodyStart) return null;

        int headEnd=html.indexOf(">", headStart);
        return new Point(headStart, headEnd+1);
    }
    
    private static final Point findBaseTag (String html) {
        
        int baseStart=html.indexOf("<base");
        if (baseStart<0) baseStart=html.indexOf("< base");
        if (baseStart<0) return null;

        int baseEnd=html.indexOf(">", baseStart);
        // A base tag counts only if "href" occurs before its closing '>'; a base without an href
        // is treated as absent, and another base is added.
        int href=html.indexOf("href", baseStart);
        if (href>=0 && href<=baseEnd) return new Point(baseStart, baseEnd+1);

        return null;
    }                    

  private SearchServiceWizard() {
  }
}
