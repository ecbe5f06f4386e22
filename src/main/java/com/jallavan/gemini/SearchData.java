/*
 * Keeps a search's results in order plus two sets that detect repeats: ratings already processed
 * and addresses already loaded. isUniqueRating and isUniqueURL lock their set, so among concurrent
 * callers only the first with a given value gets true.
 */
package com.jallavan.gemini;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SearchData 
{
    private ArrayList results;
    
    private boolean saved;
    
    private String notes;
    
    private String name;
    
    private Set processedRatings;
    
    private Set loadedAddresses;
    
    /**
     * Marks crawling and then evaluation finished on every stored result.
     */
    void finished()
    {
        if (results != null)
        {
            int size = results.size();
            
            for (int i=0; i<size; i++)
            {
                AddressData ad =
                    ((AddressData) results.get(i));
                
                ad.crawlingFinished();
                ad.evaluationFinished();
            }                
        }
        else
        {
            if (com.jallavan.Runtime.DEBUG ) Logger.log(10, "Collection of results in SearchData was NULL when finished() was called!");
        }
    }
    
    boolean isUniqueRating (int rating)
    {
        // thread-safe--------------
        
        synchronized (processedRatings)
        {
            // Set.add returns false for a value already present, so the first caller with rating 7
            // gets true and later ones false.
            return processedRatings.add(new Integer(rating));
        }
    }
    
    boolean isUniqueURL (AddressData address)
    {
        // thread-safe--------------
        
        synchronized (loadedAddresses)
        {
            // Keyed by the address string, so two AddressData objects with the same address count
            // as one.
            return loadedAddresses.add(address.getAddress());
        }
    }
    
    List getResults()
    {
        // Returns a copy, so callers can iterate while results are added.
        return new ArrayList(results);
    }
    
    /**
     * Returns the new size, which Search stores as its result count.
     */
    int addResults(Collection newPots)
    {
        results.addAll(newPots);
        
        return results.size();
    }
    
    int addResult(AddressData ad)
    {
        results.add(ad);
        
        return results.size();
    }
    
    void remove(AddressData d)
    {
        results.remove(d);
    }
    
    void setNotes(String s)
    {
        notes = s;
    }
    
    String getNotes() {return notes;}
    
    void setName(String s)
    {
        name = s;
    }
    
    String getName() {return name;}
    
    boolean isSaved()
    {
        return saved;
    }
    
    void setSaved()
    {
        saved = true;
    }
    
    private final void initFields()
    {
        results = new ArrayList();
        
        saved = false;
        
        // Both sets start with room for 200 entries and grow as needed.
        processedRatings = new HashSet(200);
        
        loadedAddresses = new HashSet(200);
    }
    
    public SearchData()
    {
        initFields();
    }
}
