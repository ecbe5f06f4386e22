/*
 * Event carrying a Search and one of the status codes below, 0 to 5, telling how a query ended;
 * QueryActionListener receives it.
 */
package com.jallavan.gemini;

import java.util.EventObject;

public class QueryActionEvent extends EventObject
{
    /**
     * The codes are plain ints and the constructor does not check them, so any int can be passed
     * as status.
     */
    public final static int STATUS_ERROR_NORESULTS = 0;
    
    public final static int STATUS_ERROR_BAD_SS = 1;
    
    public final static int STATUS_ERROR_BAD_SEEDS = 2;
        
    public final static int STATUS_ERROR_SEEDS_NOLINKS = 3;
    
    public final static int STATUS_COMPLETE = 4;
    
    public final static int STATUS_ERROR_UNKNOWN = 5;
    
    private final Search mySearch;
    
    private final int status;
    
    public final int getStatus() {return status;}
    
    public final Search getSearch() {return mySearch;}
    
    public QueryActionEvent (Object source, Search s, int status)
    {
        super(source);
        
        this.mySearch = s;
        
        this.status = status;
    }

}
