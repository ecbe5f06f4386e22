/*
 * Holds one running search: its Query, IDs, a ThreadPool sized from its SearchState, a SearchData
 * with results and repeat-detection sets, and a SearchState with phases, iteration and result
 * count. Most methods forward to SearchData or SearchState, and adding results also copies the new
 * result count into the state. finished() ends the search; QM calls it when a search completes or
 * is cancelled.
 */
package com.jallavan.gemini;

import com.jallavan.util.ThreadPool;

import java.util.Collection;
import java.util.List;

public class Search
{
    private Query query;
    
    private SearchData searchData;
    
    private SearchState searchState;
    
    private final String searchID;
    
    private final String userID;
    
    private final ThreadPool threadPool;
    
    public static Search createBarrenSearch()
    {
        return new Search();
    }
    
    public String getSearchID() { return searchID; }

    public String getUserID() { return userID; }
    
    public Query getQuery() {return query;}
    
    public void setQuery(Query q) {query = q;}
    
    /**
     * Replaces the phases with a single FINISHED entry, tells every result that crawling and
     * evaluation ended, then releases the pool.
     */
    public synchronized void finished()
    {
        SearchPhase[] phases = new SearchPhase[1];
        phases[0] = SearchPhase.FINISHED;
        
        searchState.setPhases(phases);
        
        searchData.finished();
        
        threadPool.release();
    }
    
    /**
     * Looks only at the first phase, which finished() sets to FINISHED.
     */
    public boolean isFinished()
    {
        if (searchState.getPhases()[0] == SearchPhase.FINISHED)
            return true;
        else
            return false;
    }
    
    public ThreadPool getThreadPool() {return threadPool;}
    
    public SearchState getSearchState() {return searchState;}
    
    public void nextIteration() {
        searchState.nextIteration();
    }
    
    public int getIteration() {return searchState.getIteration();}
    
    /**
     * Once finished, further phase changes are ignored; a new array whose first entry is FINISHED
     * goes through finished(), so results are closed and the pool released exactly as with a
     * direct call.
     */
    void setPhases (SearchPhase[] phases)
    {
        if (searchState.getPhases()[0] != SearchPhase.FINISHED)
        {
            searchState.setPhases(phases);
            
            if (phases[0] == SearchPhase.FINISHED)
                finished();
        }
    }
    
    private final void setResultsCount(int size)
    {
        searchState.setResultsCount(size);
    }
    
    public int getResultsCount() {return searchState.getResultsCount();}
    
    public SearchPhase[] getPhases() {return searchState.getPhases();}
    
    /**
     * Besides dropping the result, frees the content held for its address in CONTENT_VM.
     */
    void remove(AddressData d)
    {
        searchData.remove(d);
        GeminiRuntime.CONTENT_VM.dealloc(d.getAddress());
    }
    
    /**
     * True only the first time a rating is seen; later calls with the same value return false.
     */
    public boolean isUniqueRating (int rating)
    {
        return searchData.isUniqueRating(rating);
    }
    
    public boolean isUniqueURL (AddressData address)
    {
        return searchData.isUniqueURL(address);
    }
    
    /**
     * The result count in the state is set to the list size after each add, e.g. 3 results plus 2
     * new ones gives 5.
     */
    void addResults(Collection newPots)
    {
        setResultsCount(searchData.addResults(newPots));
    }
    
    void addResult(AddressData ad)
    {
        setResultsCount(searchData.addResult(ad));
    }
    
    public List getResults()
    {
        return searchData.getResults();
    }
    
    public void setNotes(String s)
    {
        searchData.setNotes(s);
    }
    
    public String getNotes() {return searchData.getNotes();}
    
    public void setName(String s)
    {
        searchData.setName(s);
    }
    
    public String getName() {return searchData.getName();}
    
    public boolean isSaved()
    {
       return searchData.isSaved();
    }
    
    public void setSaved()
    {
        searchData.setSaved();
    }
    
    private final void initFields()
    {
        searchData = new SearchData();
        
        searchState = new SearchState();
    }
    
    protected Search (Query newQuery, String newSearchID, String newUserID)
    {
        initFields();
        
        query = newQuery;
        
        searchID = newSearchID;
        
        userID = newUserID;
        
        // The pool size comes from the search state, so searchState must exist first, hence
        // initFields() runs first.
        threadPool = new ThreadPool(searchState.getMaxSimConnections(), GeminiRuntime.WORKER_THREAD_PRIORITY);
    }
    
    /**
     * Used when a search ID is invalid: IDs are empty and threadPool is null, so nothing may run
     * work on this search.
     */
    private Search()
    {
        // this is used for transfer to client when the searchID 
        //  is invalid
        
        initFields();
        
        searchID = "";
        userID = "";
        
        threadPool = null;
    }
}
