/*
 * Turns raw user input into a Query: each public setter forwards to a package-private Query
 * setter, sometimes reshaping the value first. setUserSpecifiedSeeds also parses a
 * newline-separated block of addresses and keeps only lines that form a URL with a host. getQuery
 * returns the same object the setters keep changing.
 */
package com.jallavan.gemini;

import com.jallavan.gemini.evaluation.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class RawQueryProperties
{
    private Query myQuery;
    
    public Query getQuery() {return myQuery;}
    
    public void setPrimaryKeywords(String s)
    {
        myQuery.setPrimaryString(s);
    }
    
    public void setPreferredKeywords(String s)
    {
        myQuery.setPreferredString(s);
    }
    
    public void setRequirePrimaryKeywords(boolean b)
    {
        myQuery.setDidUserRequirePrimaries(b);
    }
    
    public void setEvaluatorName(String n)
    {
        myQuery.setEvaluatorName(n);
    }
    
    public void setSelectedContentTypes(ArrayList al)
    {
        myQuery.setContentTypesArray(al);
    }
    
    public void setCrawlingProperties(
            boolean enabled, 
            int iterations, 
            int pagesPerIteration)
    {
        myQuery.setDidUserRequireCrawling(enabled);
        myQuery.setCrawlIterations(iterations);
        myQuery.setPagesPerCrawlIteration(pagesPerIteration);
    }
    
    public void setSearchServicesProperties (
        boolean access, 
        boolean usePrimaryKeywords, 
        String otherKeywords) throws ParseException
    {
        myQuery.setDidUserReqSearchServices(access);
        
        // usePrimaryKeywords true means the services reuse the primary keywords, so the query
        // records that the user gave no separate keywords.
        myQuery.setDidUserSpecifySSKeywords(!usePrimaryKeywords);
        
        myQuery.setOtherString(otherKeywords);
    }
    
    public void setSelectedSearchServices(ArrayList al)
    {
        myQuery.setSearchServicesArray(al);
    }
    
    /**
     * Returns how many addresses were stored; when userProvidedSeeds is false or the text is
     * empty, the seed list is cleared and 0 comes back. seedAddresses must not be null when
     * userProvidedSeeds is true.
     */
    public int setUserSpecifiedSeeds (boolean userProvidedSeeds, 
                                       String seedAddresses)
        throws MalformedURLException
    {
        myQuery.setDidUserProvideSeeds(userProvidedSeeds);
        
        // separate the String by newline characters, try to make the URL objects
        
        ArrayList al = new ArrayList();
        
        if (userProvidedSeeds && seedAddresses.length() > 0)
        {
            try
            {
                BufferedReader br = new BufferedReader(new StringReader(seedAddresses));
                
                // Lines under two characters, such as blank ones, are skipped; the first bad line
                // ends the call by exception before setUserSeedURLs, so the earlier seed list
                // stays while the provided-seeds flag is already updated.
                String line = br.readLine();
                
                while (line != null)
                {
                    // does it look like a URL???
                    
                    if (line.length() < 2)
                    {
                        line = br.readLine();
                        continue;
                    }
                    
                    // a MalformedURLException thrown here is rethrown from the method
                    URL u = new URL(line);
                    
                    if (u.getHost().length() <= 2)
                    {
                        throw new MalformedURLException("URL had no host!");
                    }
                    
                    al.add(line);
                    
                    line = br.readLine();
                }
            }
            catch (MalformedURLException e) 
            {
                throw new MalformedURLException(e.getMessage());
            }
            catch (IOException io) 
            {
                // this should NEVER happen
                throw new MalformedURLException(io.getMessage());
            }
        }
        
        // Stored as strings, not URL objects; setUserSeedURLs copies the elements into the query's
        // own list.
        myQuery.setUserSeedURLs(al);
        
        return al.size();
    }
    
    private final void initFields() { myQuery = new Query(); }
    
    public RawQueryProperties() { initFields(); }
}
