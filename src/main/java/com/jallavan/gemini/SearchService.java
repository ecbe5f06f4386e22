/*
 * An AddressData built from a search service's URL and tied to the query and spec; it flags itself
 * as a search service and hides itself from the user. A malformed spec URL throws from the super
 * call.
 */
package com.jallavan.gemini;

import java.net.MalformedURLException;

class SearchService extends AddressData
{
    private SearchServiceSpec mySpec;
    
    private Query query;
    
    SearchServiceSpec getSpec() {return mySpec;}
    
    String getSSName() { return mySpec.getName(); }
    
    Query getQuery() {return query;}
    
    public SearchService (Query newQuery, SearchServiceSpec ss)
    throws MalformedURLException
    {
        super(ss.getURL());
        
        query = newQuery;
        
        this.mySpec = ss;
        
        setSearchService(true);
        
        setDisplayToUser(false);
    }
}
