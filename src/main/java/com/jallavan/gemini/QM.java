package com.jallavan.gemini;

import java.util.Hashtable;
import java.util.List;

/**
 * Tracks every running search by searchID and hands each one from its OIQM (seed gathering) to a
 * chain of NCMs (loading, evaluating, crawling).
 */
public class QM 
{
    /**
     * Maps searchID to Search; SSI reads it directly to look searches up, and it is public for
     * that reason.
     */
    public Hashtable currentSearches;
    
    private Hashtable currentOIQMs;
    
    private Hashtable currentNCMs;
    
    private SSI currentSSI;
    
    /**
     * Synchronized so two searches cannot interleave their registration in the maps; throws before
     * anything is stored if the evaluator refuses the query.
     */
    protected synchronized Search newSearch (Query newQuery, String searchID, String userID)
    throws IllegalStateException
    {
        // hand the query to the current evaluation plugin, throw if it refuses
        if (! GPreferences.getCurrentEvaluator().newQuery(newQuery))
        {
            throw new IllegalStateException("Current evaluation plugin's newQuery method returned false, cannot continue!");
        }
        
        // add search to list of searches
        Search newSearchOBJ = new Search(newQuery, searchID, userID);
        
        // The search must be registered before goOutside, which looks it up again by searchID.
        currentSearches.put(searchID, newSearchOBJ);
        
        // pass Query to OIQM
        goOutside(searchID);
        
        if (GeminiRuntime.SYS_LOGGING_ON)
            Logger.sysLog(new StringBuffer("Started new search: '").append(newQuery.getPrimaryString()).append("', '").append(newQuery.getPreferredString()).append('\'').toString());
        
        return newSearchOBJ;
    }
    
    // invoked to send user specified information to the world and then settle on a collection of 
    //  relevant initial seeds.
    private final void goOutside(String searchID)
    {
        // make OIQM, start searching
        Search s = (Search) currentSearches.get(searchID);
        OIQM newOIQM = new OIQM(this, s, searchID);
        // Stored before start() so cancel can find and stop the OIQM as soon as it is running.
        currentOIQMs.put(searchID, newOIQM);
        newOIQM.start();
    }
    
    /**
     * Called when the OIQM is done; the address list may be empty, and the NCM still starts so
     * statusNCM can finish the search.
     */
    protected void statusOIQM(List currentAddresses, String searchID)
    {
        // initialization phase done, initial addresses compiled.
        //  search phase can now proceed, possibly with no initial addresses.
        
        Search searchOBJ = (Search) currentSearches.get(searchID);
        
        // A search stopped while its services were loading is already gone.
        if (searchOBJ == null)
            return;
        
        // make NCM, start searching
        goNCM(searchID, searchOBJ, currentAddresses);
        
        // The OIQM entry is removed only after the NCM is registered, so at every moment one of
        // the two maps holds the search.
        currentOIQMs.remove(searchID);
    }
    
    // creates a new NCM for the search and starts it on the given addresses
    private final void goNCM(String searchID, Search searchOBJ, List newAddresses)
    {
        NCM newNCM = new NCM(this, searchID, searchOBJ);
        currentNCMs.put(searchID, newNCM);
        newNCM.start(newAddresses);
    }
    
    // called by the NCM when it finishes a phase; returns whether the NCM should continue
    protected boolean statusNCM(String searchID, List addresses, SearchPhase phase)
    {
        // A null here means finalizeSearch already removed the search; returning false tells the
        // NCM to stop.
        Search currentSearch = (Search) currentSearches.get(searchID);
        
        if (currentSearch == null)
            return false;
        
        // With nothing to load and no results there is nothing left to do in any phase.
        if (addresses.size() == 0 && currentSearch.getResults().size() == 0)
        {
            currentSearch.finished();
            
            return false;
        }
        
        Query currentQuery = currentSearch.getQuery();
        
        boolean continueNCM = false;
        
        if (phase == SearchPhase.LOADING)
        {
            // loading finished
            
            // in this one case, also tell NCM that we want it to continue (continueNCM == TRUE)
            continueNCM = true;
        }
        else if (phase == SearchPhase.EVALUATING)
        {
            // evaluation phase finished. 
            
            // if there are results and (1) didUserRequireCrawling and (2) the current iteration of
            //  crawling is below the number specified by the user then continue
            
            int resultCount = currentSearch.getResults().size();
            
            // Crawling goes on only while iteration < crawlIterations; with crawlIterations 2,
            // iterations 0 and 1 continue and 2 stops.
            if (resultCount > 0 && currentQuery.didUserRequireCrawling() && currentSearch.getIteration() < currentQuery.getCrawlIterations())
            {
                continueNCM = true;
            }
            else
            {
                // kill NCM!
                cancel(searchID);
                
                continueNCM = false;
                
                currentSearch.finished();
            }
        }
        else if (phase == SearchPhase.CRAWLING)
        {
            // crawling finished, get rid of NCM...crawl deeper
            
            // nuke old NCM
            currentNCMs.remove(searchID);
            
            // note that we've entered another iteration in the search state!
            currentSearch.nextIteration();
            
            // Each crawl iteration gets a fresh NCM on the newly found addresses; the old one is
            // told not to continue.
            if (addresses.size() > 0)
                goNCM(searchID, currentSearch, addresses);
            else
                currentSearch.finished();
            
            continueNCM = false;
        }
        else
        {
            // invalid, NCM broke the contract!!! SHOULD NEVER HAPPEN!
            if (com.jallavan.Runtime.DEBUG ) Logger.log(10, "NCM returned an unknown flavor of SearchPhase!!!!!");
            
            continueNCM = false;
            
            currentSearch.finished();
        }
        
        return continueNCM;
    }
    
    protected void output(OutputShuttle s)
    {
        currentSSI.output(s);
    }
    
    
    // stops a search, causes all relevent resources to be shutdown
    protected void cancel(String searchID)
    {
        // cut off search's access to the ThreadPool and other done() methods
        ((Search) currentSearches.get(searchID)).finished();
    
        // remove any relevent NCM's and explicitly stop it's content retrieval
        NCM n = (NCM) currentNCMs.remove(searchID);
        
        // A search may already be past its NCM (or not yet at one), so the entry can be missing.
        if (n != null)
        {
            if (com.jallavan.Runtime.DEBUG ) Logger.log(0, "Got NCM to cancel");
            
            n.cancelSearch();
        }
        
        // remove any relevent OIQM
        Object o = currentOIQMs.remove(searchID);
        
        if (o != null && o instanceof OIQM)
        {
            ((OIQM) o).cancel();
        }
        
        if (GeminiRuntime.SYS_LOGGING_ON)
            Logger.sysLog("Search process halted.");
    }
    
    /**
     * Drops every map entry for the search; after this statusNCM returns false for it.
     */
    protected void finalizeSearch(String searchID)
    {
        currentSearches.remove(searchID);
        currentOIQMs.remove(searchID);
        currentNCMs.remove(searchID);
        
        if (com.jallavan.Runtime.DEBUG )  System.out.println(new StringBuffer("removed search with id: ").append(searchID).toString());
        
        if (GeminiRuntime.SYS_LOGGING_ON)
        {
            Logger.sysLog("Search process completed.");
            Logger.sysLog("****************************************");
            Logger.sysLog("");
            Logger.sysLog("");
            
            Logger.flushSysLog();
        }
    }
    
    public QM (SSI currentSSIRef)
    {
        currentSearches = new Hashtable(10);
        currentOIQMs = new Hashtable(10);
        currentNCMs = new Hashtable(10);
        
        currentSSI = currentSSIRef;
    }
    
    /**
     * Leaves all maps and currentSSI null, so any search call on this instance throws
     * NullPointerException.
     */
    public QM ()
    {
        // for testing
        Logger.log(9, "\n\nTesting mode...QM should be instantiated with the QM(SSI currentSSIRef) constructor, or things will break.\n\n");
    }
}
