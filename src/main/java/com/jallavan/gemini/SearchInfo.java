/*
 * Plain holder of a search's name, terms, result count and notes, all kept as strings with no
 * checks, so the count is text rather than a number.
 */
package com.jallavan.gemini;

public class SearchInfo
{
    private String name;
    
    private String searchTerms;
    
    private String resultsCount;
    
    private String notes;
    
    public void setName(String name) {this.name = name;}

    public void setSearchTerms(String searchTerms) {this.searchTerms = searchTerms;}

    public void setResultsCount(String resultsCount) {this.resultsCount = resultsCount;}

    public void setNotes(String notes) {this.notes = notes;}
    
    public String getName() {return name;}
    
    public String getSearchTerms() {return searchTerms;}
    
    public String getResultsCount() {return resultsCount;}
    
    public String getNotes() {return notes;}
    
}
