package com.jallavan.gemini;

import com.jallavan.gemini.evaluation.ParseException;
import com.jallavan.gemini.evaluation.ParseTree;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * Opens the connection for an address. For a search service it builds the request from the
 * service's spec and the query: the keywords, rewritten in the service's operators, go under the
 * spec's keyword key with the spec's other parameters, appended to the URL for GET or sent as
 * the body for POST, with Basic authentication when the spec asks for it. Proxy credentials set
 * here go with every request.
 */
public class URLConnContainer {
	/**
	 * Static: the proxy settings apply to every connection made here.
	 */
	private static boolean useSecureProxy;
	private static String proxyAuth;
	private static boolean useSecureFTPProxy;
	private static String ftpProxyAuth;

	private final URL url;
	private String postData;
	private String authString;

	/**
	 * A service still at its spec's address gets the query; after a redirect its address is the
	 * one the server named, which is opened as it is.
	 */
	public URLConnContainer(SearchService ss) throws MalformedURLException, ParseException {
		SearchServiceSpec spec = ss.getSpec();
		if (spec.authenticateRequest())
			authString = spec.getEncodedAuthString();
		// authString is set above, so a redirected request still carries the service's
		// credentials.
		if (!new AddressData(spec.getURL()).getAddress().equals(ss.getAddress())) {
			url = ss.getURLObj();
			return;
		}
		Query q = ss.getQuery();
		// When the user gave separate search-service keywords, those are sent instead of the
		// primary terms.
		String text = q.didUserSpecifySSKeywords() ? q.getOtherString() : q.getPrimaryString();
		// Throws ParseException for a query text that does not parse.
		text = ParseTree.createParseTree(text).reformQueryString(spec.getQueryOperators(), SSQueryOperator.AND).trim();
		SearchServiceSpec.SSParameterHash params = spec.getSSProperties();
		params.put(spec.getKeywordKey(), new String[] {text});
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String[] values = (String[]) params.get(key);
			for (int i = 0; i < values.length; i++) {
				if (sb.length() > 0)
					sb.append('&');
				// URLEncoder.encode(String) uses the platform's default encoding; a null value is
				// sent empty, e.g. key q with values "a b" and null gives q=a+b&q=.
				sb.append(URLEncoder.encode(key)).append('=').append(URLEncoder.encode(values[i] == null ? "" : values[i]));
			}
		}
		if (XMLIO.POST.equals(spec.getType())) {
			url = new URL(spec.getURL());
			postData = sb.toString();
		} else {
			String base = spec.getURL();
			// Joins an existing query string: a base of x?a=1 gives x?a=1&q=..., a base of x gives
			// x?q=....
			url = new URL(base + (base.indexOf('?') > -1 ? "&" : "?") + sb);
		}
	}

	public URLConnContainer(URL u) {
		url = u;
	}

	/** The connection, not yet connected, with the authentication headers set. */
	public URLConnection getURLConnection() throws IOException {
		// openConnection does not connect yet, so the headers below can still be set.
		URLConnection c = url.openConnection();
		if (authString != null)
			c.setRequestProperty("Authorization", "Basic " + authString);
		String protocol = url.getProtocol();
		// startsWith covers both http and https.
		if (useSecureProxy && proxyAuth != null && protocol.startsWith("http"))
			c.setRequestProperty("Proxy-Authorization", "Basic " + proxyAuth);
		// The FTP proxy credentials go only with ftp URLs.
		if (useSecureFTPProxy && ftpProxyAuth != null && protocol.equals("ftp"))
			c.setRequestProperty("Proxy-Authorization", "Basic " + ftpProxyAuth);
		return c;
	}

	/** The request body of a POST service, or null. */
	public String getPOSTData() {
		return postData;
	}

	public static void setUseSecureProxy(boolean b) {
		useSecureProxy = b;
	}

	public static void setProxyIdent(String user, String password) {
		proxyAuth = SearchServiceSpec.constructHTTPAuthString(user, password);
	}

	public static void setUseSecureFTPProxy(boolean b) {
		useSecureFTPProxy = b;
	}

	public static void setFTPProxyIdent(String user, String password) {
		ftpProxyAuth = SearchServiceSpec.constructHTTPAuthString(user, password);
	}
}
