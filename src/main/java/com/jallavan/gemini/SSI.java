/*
 * Sits between the client and the QM: it creates searches with unique IDs, keeps one current
 * search ID per user, and forwards get, cancel, finalize and output calls. The constructor builds
 * the QM with this SSI as its back reference, so QM.output travels through here to the
 * GeminiClient.
 */
package com.jallavan.gemini;

import com.jallavan.gemini.client.GeminiClient;

import java.util.Hashtable;

public class SSI
{
    public final static int EXPECTED_SEARCH_COUNT = 10;
    
    private Hashtable userToSearch;
    
    public QM currentQM;
    
    private GeminiClient parent;
    
    private long lastID;
    
    public synchronized Search newSearch (RawQueryProperties props, String userID)
    throws IllegalStateException
    {
        // The ID is the current time in milliseconds, or one past the last ID given when that
        // is not later, so two searches started in the same millisecond get IDs of their own.
        long id = Math.max(System.currentTimeMillis(), lastID + 1);
        lastID = id;
        String sID = (new Long(id)).toString();
        
        // One entry per user, so a new search replaces the user's previous ID here; the older
        // search stays in the QM's table until finalized.
        userToSearch.put(userID, sID);
        
        return currentQM.newSearch(props.getQuery(), sID, userID);
    }
    
    /**
     * Returns null when the stored ID has no search in the QM, for instance after finalizeSearch
     * removed it.
     */
    public Search getSearch (String userID)
    {
        String searchID = (String) userToSearch.get(userID);
        
        Object o = currentQM.currentSearches.get(searchID);
        
        if (o == null)
            return null;
        else
            return (Search) o;
    }
    
    public void finalizeSearch (Search s, String userID)
    {
        userToSearch.remove(userID);
        currentQM.finalizeSearch(s.getSearchID());
    }
    
    /**
     * Returns the cancelled search, or null when the user had none; the user's mapping is kept.
     */
    public Search cancelSearch (String userID)
    {
        Search s = getSearch(userID);
        
        if (com.jallavan.Runtime.DEBUG && s != null)
            Logger.log(0, "Got search to cancel");
        
        if (s != null)
        {
            String searchID = (String) userToSearch.get(userID);
            
            if (com.jallavan.Runtime.DEBUG && searchID != null)
                Logger.log(0, "Got searchID to cancel");
            
            if (searchID != null)
                currentQM.cancel(searchID);
        }
        
        return s;
    }
    
    public void output (OutputShuttle s)
    {
        parent.output(s);
    }
    
    
    public SSI (GeminiClient parentRef)
    {
        this.parent = parentRef;
        currentQM = new QM(this);
        userToSearch = new Hashtable(EXPECTED_SEARCH_COUNT);
    }
    
}
