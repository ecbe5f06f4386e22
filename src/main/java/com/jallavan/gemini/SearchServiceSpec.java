/*
 * Holds the settings for one search service: HTTP method, target URL, request parameters, query
 * operators, link cues, category and optional Basic authentication. Both constructors call init()
 * before anything else, so the collection fields are never null when a setter runs. Parameters
 * live in an SSParameterHash, which admits only String keys with String[] values. setSSParams and
 * getSSProperties each copy the table, so adding or removing keys on a caller's table does not
 * change the stored one, though the String[] arrays themselves are shared. The auth string is kept
 * already Base64-encoded, either built from a user name and password or passed in ready-made.
 */
package com.jallavan.gemini;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;


public class SearchServiceSpec implements Specification {
  
  /*********************************************
   * Constants
   *********************************************/
  
  public static final String CUSTOM_CATEGORY_NAME = "Custom Services";
  
  
  /*********************************************
   * Attributes
   *********************************************/
  
  private String serviceName;
  /**
   * Only "GET" or "POST" are accepted, by setType and by the three-argument constructor; the
   * one-argument constructor leaves it null.
   */
  private String serviceType;
  private String category;
  private long dateModified;
  private String description;
  private String url;
  private String keywordKey;
  private boolean linksOutside;
  /**
   * Never reassigned after init(); setQueryOperators replaces its contents and getQueryOperators
   * hands out a copy.
   */
  private ArrayList queryOperators;
  private String guaranteedTerms;
  private String authString;
  private boolean reqAuthentication;
  private SSParameterHash params;
  /**
   * Filled only through addLinkCue, in insertion order; duplicates are kept.
   */
  private LinkedList cues;
  
  
  /*********************************************
   * Setters
   *********************************************/
  
  public void setName(String name) { this.serviceName = name; }
  
  public void setDescription(String desc) { this.description = desc; }
  
  /**
   * The comparison is case-sensitive, so "get" is rejected; a null type throws
   * NullPointerException from equals rather than IllegalArgumentException.
   */
  public void setType(String type) throws IllegalArgumentException {
    if (type.equals("GET") || type.equals("POST"))
      this.serviceType = type;
    else
      throw new IllegalArgumentException("Improper type for search service spec " +
          "-- GET and POST supported.");
  }
  
  public void setURL(String url) { this.url = url; }
  
  public void setCategory(String category) { this.category = category; }
  
  public void setLinksOutside(boolean linksOutside) {
    this.linksOutside = linksOutside;
  }
  
  /**
   * A null list is ignored and the current operators stay. Otherwise the old ones are cleared
   * first, so the call replaces rather than appends. Elements are not type-checked here.
   */
  public void setQueryOperators(List operators) { 
    if (operators != null) {
      this.queryOperators.clear();
      this.queryOperators.addAll(operators);
    }
  }
  
  /**
   * Because setSSParams replaces the whole table, calling it after this method drops the keyword
   * entry added here.
   */
  public void setKeywordKey(String key) {
    this.keywordKey = key;
    String[] s = new String[1];
    s[0] = "";
    // Registers the keyword key with a single empty value. The static types String and String[]
    // bind this call to the typed SSParameterHash.put, not the Object overload that throws. A null
    // key makes Hashtable throw NullPointerException.
    this.params.put(key, s);
  }
  
  public void setGuaranteedKeywords(String terms) {
    this.guaranteedTerms = terms;
  }
  
  public void setDateModified(long dm) {
    this.dateModified = dm;
  }
  
  /**
   * Only the encoded form is stored; the plain user name and password are not kept.
   */
  public void setAuthenticationParams(boolean reqAuth, String userName, String password) {
    this.reqAuthentication = reqAuth;
    this.authString = SearchServiceSpec.constructHTTPAuthString(userName, password);
  }
  
  /**
   * The string is stored as given, with no check that it is valid Base64.
   */
  public void setAuthenticationParams(boolean reqAuth, String encAuthString) {
    this.reqAuthentication = reqAuth;
    this.authString = encAuthString;
  }
  
  /**
   * Base64-encodes "user:password" in the platform default charset, as used for an HTTP Basic
   * Authorization header. For example, "a" and "b" give "a:b", which encodes to "YWI6Yg==". A null
   * argument is appended as the text "null", and the output is one line.
   */
  public static String constructHTTPAuthString(String userName, String password) {
    return java.util.Base64.getEncoder().encodeToString(
        new StringBuffer().append(userName).append(':').append(password).toString().getBytes());
  }
  
  /**
   * Copies the given table key by key, so later key changes in the caller's table do not reach
   * this spec.
   */
  public void setSSParams(SSParameterHash params) {
    this.params = new SSParameterHash(params);
  }
  
  /**
   * Builds a Basic Authorization header value ("Basic " plus the encoded credentials) and prints
   * what a load with that header returns. Any exception is caught and dropped, so nothing is
   * printed on failure.
   */
  public static void main(String[] args) {
    try {
      AddressData ad = new AddressData("http://203.0.113.9/contact.html");
      HttpHeader h = new HttpHeader("Authorization", 
          new StringBuffer().append("Basic ").
          append(SearchServiceSpec.constructHTTPAuthString("example_user", "PASSWORD")).toString());
      System.out.println(ad.loadMe(new HttpHeader[] {h}));
    }
    catch (Exception e) {

    }
  }
  
  
  /*********************************************
   * Getters
   *********************************************/
  
  public String getName() { return this.serviceName; }
  
  public long getDateModified() { return this.dateModified; }
  
  public String getDescription() { return this.description; }
  
  /**
   * A new list is returned on each call, so callers may modify it without affecting this spec.
   */
  public List getQueryOperators() { 
    return new ArrayList(queryOperators); 
  }

  public String getType() { return this.serviceType; }

  public String getURL() { return this.url; }

  public String getCategory() { return this.category; }
  
  public String getGuaranteedKeywords() { return this.guaranteedTerms; }

  public boolean doesLinkOutside() { return this.linksOutside; }
  
  public String getKeywordKey() { return this.keywordKey; }
  
  /**
   * The copy constructor gives a fresh table, but its String[] arrays are the stored objects, so
   * editing an array's elements changes this spec.
   */
  public SSParameterHash getSSProperties() {
    return new SSParameterHash(this.params);
  }
  
  public boolean authenticateRequest() { return this.reqAuthentication; }
  
  public String getEncodedAuthString() { return this.authString; }
  
  
  /*********************************************
   * Other
   *********************************************/
  
  public String toString()
  {
     return this.getName(); 
  } // end toString()
  
  /**
   * Null or shorter than three characters returns false and adds nothing. Otherwise the result of
   * LinkedList.add is returned, which is true.
   */
  public boolean addLinkCue(String cue) {
    if (cue != null && cue.length() >= 3) {
      return cues.add(cue);
    }
    return false;
  }
  
  public String[] getLinkCues() {
    // The array is sized to the list, so toArray fills it in insertion order; with no cues the
    // result is a zero-length array.
    return (String[]) cues.toArray(new String[cues.size()]);
  }
  
  /**
   * The name, type, URL, category, link flag, guaranteed keywords, auth flag and encoded auth
   * string each get their own indented line. Each parameter key is followed by its values, one per
   * line. Key order follows Hashtable enumeration, not insertion order.
   */
  public String debugString() {
    String s = "\n     ";
    StringBuffer sb = new StringBuffer();
    sb.append("SearchServiceSpec:");
    sb.append(s);
    sb.append("Name: ");
    sb.append(this.serviceName);
    sb.append(s);
    sb.append("Type: ");
    sb.append(this.serviceType);
    sb.append(s);
    sb.append("URL: ");
    sb.append(this.url);
    sb.append(s);
    sb.append("Category: ");
    sb.append(this.category);
    sb.append(s);
    sb.append("Links outside: ");
    sb.append(this.linksOutside);
    sb.append(s);
    sb.append("Guaranteed keywords: ");
    sb.append(this.guaranteedTerms);
    sb.append(s);
    sb.append("Requires authentication: ");
    sb.append(this.reqAuthentication);
    sb.append(s);
    sb.append("Authentication String: ");
    sb.append(this.authString);
    sb.append(s);
    sb.append("Parameter key/value pairs: ");
    sb.append(s);
    Enumeration enumeration = this.params.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      sb.append("   Key: ");
      sb.append(key);
      sb.append(s);
      sb.append("   Values: ");
      String[] values = (String[]) this.params.get(key);
      int size = values.length;
      for (int i = 0; i < size; i++) {
        sb.append("\n            ");
        sb.append(values[i]);
      }
      sb.append(s);
    }
    return sb.toString();
  }
  
  
  /*********************************************
   * Constructors & Initialization
   *********************************************/
  
  private final void init() {
    // Runs first in both constructors so the collections exist before any setter or copy touches
    // them.
    this.queryOperators = new ArrayList();
    this.params = new SSParameterHash();
    this.cues = new LinkedList();
  }
  
  public SearchServiceSpec(String type, String url, SSParameterHash params)
    throws IllegalArgumentException {
    this.init();
    if (type.equals("GET") || type.equals("POST"))
      this.serviceType = type;
    else
      throw new IllegalArgumentException("Improper type for search service spec " +
          "-- GET and POST supported.");
    this.url = url;
    // Replaces the empty table made by init() with a copy of the caller's; a null params argument
    // fails inside the copy constructor.
    this.params = new SSParameterHash(params);
    // Services built this way go into the custom category; the name stays null until setName is
    // called.
    this.setCategory(this.CUSTOM_CATEGORY_NAME);
  }
  
  /**
   * Type, URL and category stay null; the parameter table starts empty.
   */
  public SearchServiceSpec(String name) {
    this.init();
    this.serviceName = name;
  }
  
  
  /*********************************************
   * Inner Classes
   *********************************************/
  
  // This is used to ensure that SearchServices have a String for their keys
  // and a String[] for their values. We cannot use the other constructors,
  // as the other Hashtable methods that add elements do not enforce these
  // constraints.
  public static class SSParameterHash extends Hashtable {
    
    /**
     * Overrides the inherited put so untyped inserts fail. Calls whose static argument types are
     * String and String[] bind to the overload below instead.
     */
    public Object put(Object key, Object value)
      throws UnsupportedOperationException {
      throw new UnsupportedOperationException("SSParameterHash only supports " +
          "Strings for keys and String arrays for values; use the " +
          "put(String,String[]) method instead.");
    }
    
    public Object put(String key, String[] values) {
      return super.put(key, values);
    }
    
    public SSParameterHash() { super(); }
    
    /**
     * Copies each key and value of the given table into this one; each String[] is copied by
     * reference, not cloned.
     */
    public SSParameterHash(SSParameterHash hash) {
      super();
      Enumeration e = hash.keys();
      while (e.hasMoreElements()) {
        Object o = e.nextElement();
        this.put((String) o, (String[]) hash.get(o));
      }
    }
    
    /**
     * Always throws, so an SSParameterHash cannot be built from a Map whose key and value types
     * are unchecked.
     */
    public SSParameterHash(Map map) throws UnsupportedOperationException {
      throw new UnsupportedOperationException("SSParameterHash does not support " +
          "the Hashtable(Map) constructor; use the SSParameterHash(SSParameterHash) " +
          "constructor instead.");
    }
    
  }

}
