/*
 * The contract a results view fulfils as a query listener: it holds all results and the subset
 * shown, tells ResultsDisplayListeners of changes, and exposes its selection manager, font,
 * nesting, visibility and freshness settings.
 */
package com.jallavan.gemini.client;

import com.jallavan.gemini.QueryActionListener;

import java.awt.Font;
import java.util.List;

public interface ResultsDisplayArea extends QueryActionListener {
    public void addResultsDisplayListener(ResultsDisplayListener l);
    public void removeResultsDisplayListener(ResultsDisplayListener l);
    public void clearResults();
    public List getAllResults();
    public int getAllResultsCount();
    public List getResultsAsShown();
    public int getResultsAsShownCount();
    public ResultsSelectionManager getSelectionManager();
    public void clearSelectionView();
    public void setFont(Font f);
    public Font getFont();
    public Font getDefaultFont();
    public void setNestResults(boolean nest);
    public boolean getNestResults();
    public void ignoreResultVisibility(boolean ignore);
    public boolean isIgnoringResultVisibility();
    /**
     * Accepts a new result list, as opposed to clearResults, which empties it.
     */
    public void newResults(List results);
    public boolean isFresh();
    public void setFresh(boolean fresh);
}
