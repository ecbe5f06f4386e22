/*
 * Fixed set of search phases kept as shared constants, each with a short label from toString and a
 * longer message for the user. The constructor is private, so phases are compared by identity, as
 * QM and Search do with ==. itemsCompleted and itemsToDo live on the shared constant, so every
 * search in a phase sees the same counters.
 */
package com.jallavan.gemini;

public class SearchPhase
{
    public static final SearchPhase STARTED = new SearchPhase("Started", "Initializing search...");
    
    public static final SearchPhase LOADING = new SearchPhase("Loading", "Loading pages...");
    
    public static final SearchPhase EVALUATING = new SearchPhase("Evaluating", "Evaluating pages...");
    
    public static final SearchPhase CRAWLING = new SearchPhase("Crawling", "Crawling pages...");
    
    public static final SearchPhase SSERVICES = new SearchPhase("Search Services", "Accessing search services...");
    
    // final search phase
    public static final SearchPhase FINISHED = new SearchPhase("Finished", "Query is completed...");
    
    private final String desc;
    
    private final String meaning;
    
    private int itemsCompleted;
    
    private int itemsToDo;
    
    void setItemsCompleted(int comp) { itemsCompleted = comp;}
    
    void setItemsToDo(int todo) { itemsToDo = todo;}
    
    public int getItemsCompleted() {return itemsCompleted;}
    
    public int getItemsToDo() {return itemsToDo;}
    
    public String toString() { return desc; }
    
    public String getUserMeaning() { return meaning; }
    
    private final void initFields()
    {
        itemsCompleted = 0;
        itemsToDo = 0;
    }
    
    private SearchPhase (String desc, String meaning)
    {
        initFields();
        
        this.desc = desc;
        this.meaning = meaning;
    }

}
