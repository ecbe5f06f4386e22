/*
 * Holds every choice the user made for one search: keyword strings, evaluator name, crawl
 * settings, flags for seeds and search services, and lists of seed URLs, search services and
 * content types. RawQueryProperties fills it through the package-private setters, and QM and the
 * search code read it through the getters. The three list fields are created once in initFields
 * and afterwards only cleared and refilled, so they are never null.
 */
package com.jallavan.gemini;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Query
{
    private String primaryString;
    
    private String preferredString;
    
    private String otherString;
    
    private String evaluatorName;
    
    private boolean requirePrimaryKeywords;
    
    /**
     * QM compares this with the search's iteration after each evaluation phase, and crawling goes
     * on only while the iteration is below it; initFields sets it to 0.
     */
    private int crawlIterations;
    
    private int pagesPerCrawlIteration;
    
    /**
     * QM reads this together with crawlIterations; when false, a search ends after its first
     * evaluation phase.
     */
    private boolean crawlChoice;
    
    private boolean userProvidedSeeds;
    
    private boolean accessSearchServices;
    
    private boolean userSpecifiedSSKeywords;
    
    private ArrayList seedURLs;
    
    private ArrayList searchServices;
    
    private ArrayList contentTypes;
    
    public boolean didUserProvideSeeds() { return userProvidedSeeds;}
    
    public boolean didUserReqSearchServices() { return accessSearchServices;}
    
    // default false
    public boolean didUserRequireCrawling() { return crawlChoice;}
    
    public boolean didUserRequirePrimaries() { return requirePrimaryKeywords;}
    
    public boolean didUserSpecifySSKeywords() { return userSpecifiedSSKeywords;}
    
    /**
     * Returns a copy, so callers may change the list without touching the query.
     */
    public List getContentTypesArray() {return new ArrayList(contentTypes);}
    
    public String getOtherString() {return otherString;}
    
    public int getCrawlIterations() {return crawlIterations;}
    
    String getEvaluatorName() {return evaluatorName;}
    
    public int getPagesPerCrawlIteration() {return pagesPerCrawlIteration;}
    
    /**
     * Never returns null; a null field reads as an empty string.
     */
    public String getPreferredString()
    {
        if (preferredString == null)
            return "";
        else
            return preferredString;
    }
    
    public String getPrimaryString()
    {
        if (primaryString == null)
            return "";
        else
            return primaryString;
    }
    
    /**
     * Returns the stored list itself, not a copy, so changes made by the caller reach the query.
     */
    List getSearchServicesArray() {return searchServices;}
    
    /**
     * Builds a fresh list holding the name of each spec, in list order; every element must be a
     * SearchServiceSpec or the cast fails.
     */
    public List getSearchServiceNames()
    {
        ArrayList al = new ArrayList();
        
        Iterator iter = searchServices.iterator();
        
        while (iter.hasNext())
        {
            al.add(((SearchServiceSpec) iter.next()).getName());
        }
        
        return al;
    }
    
    public List getUserSeedURLs() {return seedURLs;}
    
    /**
     * The list object is kept and only its elements are replaced; a null argument leaves it empty
     * rather than unchanged.
     */
    void setContentTypesArray(List al)
    {
        contentTypes.clear();
        
        if (al != null)
        {
            contentTypes.addAll(al);
        }
        else    
            if (com.jallavan.Runtime.DEBUG ) Logger.log(4, "Attempt to set content types to null list.");
    }
    
    void setCrawlIterations(int i)
    {
        crawlIterations = i;
    }
    
    void setDidUserReqSearchServices(boolean b)
    {
        accessSearchServices = b;
    }
    
    
    void setDidUserRequireCrawling(boolean b)
    {
        crawlChoice = b;
    }
    
    void setDidUserProvideSeeds(boolean b)
    {
        userProvidedSeeds = b;
    }
    
    void setDidUserRequirePrimaries(boolean b)
    {
        requirePrimaryKeywords = b;
    }
    
    void setDidUserSpecifySSKeywords(boolean b)
    {
        userSpecifiedSSKeywords = b;
    }
    
    void setOtherString (String s)
    {
        otherString = s;
    }
    
    void setEvaluatorName(String n)
    {
        evaluatorName = n;
    }
    
    void setPagesPerCrawlIteration(int p)
    {
        pagesPerCrawlIteration = p;
    }
    
    /**
     * Null is refused with IllegalArgumentException, which reaches callers of
     * RawQueryProperties.setPreferredKeywords.
     */
    void setPreferredString(String s)
    {
        if (s == null)
        {
            throw new IllegalArgumentException("Preferred string cannot be null.");
        }
        else
        {
            preferredString = s;
        }
    }
    
    void setPrimaryString(String s)
    {
        if (s == null)
        {
            throw new IllegalArgumentException("Primary string cannot be null.");
        }
        else
        {
            primaryString = s;
        }
    }
    
    void setSearchServicesArray(List al)
    {
        searchServices.clear();
        
        if (al != null)
            searchServices.addAll(al);
        else
            if (com.jallavan.Runtime.DEBUG ) Logger.log(4, "Attempt to set search services to null list.");
    }
    
    void setUserSeedURLs(List al)
    {
        seedURLs.clear();
        
        if (al != null)
            seedURLs.addAll(al);
        else
            if (com.jallavan.Runtime.DEBUG ) Logger.log(4, "Attempt to set user seed URL's to null list.");
    }
    
    public static void main (String[] args)
    {
        System.out.println("hello");
        
        try
        {
            System.out.println("hello");
            System.out.println((new AddressData("http://www.yahoo.com")).loadMe());
            
            AddressData d = new AddressData("http://www.overture.com/d/search/;$sessionid$LMX1T3YAC0AT1QFIEONAPUQ?type=home&tm=1&Keywords=java+swing");
            
            System.out.println(d.loadMe());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Defaults are empty strings, the evaluator named "Built-in", zero crawl iterations and empty
     * lists; the boolean fields and pagesPerCrawlIteration keep Java's false and 0.
     */
    private final void initFields() 
    {
        this.primaryString = "";
        this.preferredString = "";
        this.otherString = "";
        this.evaluatorName = "Built-in";
        this.crawlIterations = 0;
        
        this.seedURLs = new ArrayList();
        this.searchServices = new ArrayList();
        this.contentTypes = new ArrayList();
    }
    
    /**
     * Protected, so code outside the package and its subclasses gets a Query through
     * RawQueryProperties.
     */
    protected Query ()
    {
        initFields();
    }
}
