package com.jallavan.gemini;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** SKELETON */
public class URLConnContainer {
    private final URL url;
    public URLConnContainer(SearchService ss) { url = ss.getURLObj(); }
    public URLConnContainer(URL u) { url = u; }
    public URLConnection getURLConnection() throws IOException { return url.openConnection(); }
    public String getPOSTData() { return null; }
    public static void setUseSecureProxy(boolean b) { }
    public static void setProxyIdent(String u, String p) { }
    public static void setUseSecureFTPProxy(boolean b) { }
    public static void setFTPProxyIdent(String u, String p) { }
}
