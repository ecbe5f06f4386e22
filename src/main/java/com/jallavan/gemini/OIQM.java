/*
 * Gathers the seed addresses for a search. The constructor puts the user's seed URLs and the
 * search services into one list. run loads that list through a DefaultAddressLoader using the
 * search-service timeout, and the results come back in loadingFinished. That callback crawls each
 * loaded item on its own and warns the QM about items that yield nothing. It then hands the
 * combined addresses to statusOIQM once. cancel sets halt, which stops new work and suppresses
 * messages.
 */
package com.jallavan.gemini;

import com.jallavan.util.ThreadPool;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * OIQM (OnlineInfoQueryManager) Thread'd class
 * for finding seed urls during configuration
 * state of query.  Upon completion of addr
 * acquisition, hands the found addresses
 * to the parent QM.
 * 
 *
 */

public class OIQM extends Thread implements AddressLoaderParent {
  /**
   * Sent with type NO_SEED_ADDR when nothing loaded, or when crawling every loaded item found no
   * address.
   */
  private static final String NO_SEEDS_MSG =
    "Gemini was not able to access any of the search service(s)\n" +
    "or seed addresses you selected. There are many possible\n" +
    "reasons for this:\n\n" +
    "     - Your network connection might be down.\n" +
    "     - Gemini might not be properly configured to connect\n" +
    "        through your proxy server, if appropriate. (Proxy\n" +
    "        configuration can be changed in the preferences.\n" +
    "     - The search service(s) you selected or the seed\n" +
    "        addresses you entered are not available right\n" +
    "        now.\n" +
    "     - Your network timeouts are not giving the search\n" +
    "        service(s) enough time to respond; you can change\n" +
    "        how long Gemini waits for search services to respond\n" +
    "        in the preferences.";
  private Query currentQuery;
  private QM parentQM;
  private Search searchObj;
  /**
   * Mixes AddressData seeds with SearchService objects, and cullAddresses tells them apart with
   * instanceof.
   */
  private ArrayList services;
  private String searchID;
  /**
   * Guards loadingFinished so the addresses reach the QM at most once.
   */
  private boolean loaded;
  
  /**
   * Set by cancel; checked in run and throughout cullAddresses.
   */
  private boolean halt;
  private AddressLoader currentAddressLoader;
  
  /**
   * Results come back through loadingFinished rather than from this method.
   */
  public void run() {
    if (halt) { return; }
    SearchState ss = searchObj.getSearchState();
    currentAddressLoader = new DefaultAddressLoader(this, services,
      ss.getSearchServiceTimeout(), ss);
  }
  
  /** crawls the loaded services and seed addresses and returns the addresses found */
  private final List cullAddresses(List loadedSvcs) {
    
    List culledAddresses = new LinkedList();
    
    if (loadedSvcs.size() > 0) {
      if (halt) { return culledAddresses; }
      {
        // One crawler is reused, but each item is crawled separately so that an empty result can
        // be traced to that item.
        HTMLCrawler crawler = new DefaultHTMLCrawler(0, Integer.MAX_VALUE);
        crawler.setSearchObj(searchObj); 
        List found;
        Object o;
        
        for (Iterator iter = loadedSvcs.iterator(); iter.hasNext();) {
          o = iter.next();
          if (o instanceof SearchService) {
            List tmp = new LinkedList();
            tmp.add(o);
            // A search service's spec decides whether links to other sites are followed, while
            // plain seed addresses never follow them.
            found = crawler.crawl(tmp, ((SearchService)o).getSpec().doesLinkOutside());
          } else {
            List tmp = new LinkedList();
            tmp.add(o);
            found = crawler.crawl(tmp, false);
          }
          
          // A search service with no results gets a warning-typed message naming it, and a seed
          // address gets a normal message quoting its URL.
          if (found.size() == 0 && !halt) {
            if (o instanceof SearchService) {
              SearchService ss = (SearchService)o;
              parentQM.output(new OutputShuttle(new StringBuffer().
                  append(ss.getSSName()).
                  append(" did not return any seed addresses. Please " +
                  "run the Search Service Updater in the Gemini preferences " +
                  "if this happens repeatedly.").toString(), 
                  OutputShuttle.OutputType.WARNING_MSG, ss.getSSName()));
            } else {
              AddressData ad = (AddressData)o;
              parentQM.output(new OutputShuttle(new StringBuffer().
                  append("No new addresses could be found by crawling the " +
                  "provided seed address '").
                  append(ad.getAddress()).append("'.").toString()));
            }
          }
          culledAddresses.addAll(found);
        }
        // Items loaded but none yielded addresses; the same text is sent when nothing loaded at
        // all.
        if (culledAddresses.size() == 0 && !halt) {
          parentQM.output(new OutputShuttle(NO_SEEDS_MSG,
            OutputShuttle.OutputType.NO_SEED_ADDR, ""));
        }
      }
    } else if (!halt) {
      parentQM.output(new OutputShuttle(NO_SEEDS_MSG,
              OutputShuttle.OutputType.NO_SEED_ADDR, ""));
    }
    
    // The count is reported even when it is zero, for example right after the no-seed message.
    if (!halt) {
      parentQM.output(new OutputShuttle(new StringBuffer().
          append("Search services returned ").append(culledAddresses.size())
          .append(" seed addresses for processing.").toString()));
    }
    
    return culledAddresses;
  }
  
  /** only handles the first call; later calls are ignored */
  public synchronized void loadingFinished(List addresses) {
    // cullAddresses runs while this lock is held, so crawling happens on the calling thread before
    // the QM is told.
    if (!(loaded)) {
      loaded = true;
      parentQM.statusOIQM(cullAddresses(addresses), searchID);
    }
  }
  
  public final void addressLoaded(AddressData ad) { }
  
  public ThreadPool getThreadPool() {
    return searchObj.getThreadPool();
  }
  
  public final void cancel() {
    halt = true;
  }
  
  private final void initFields() {
    services = new ArrayList();
    loaded = false;
    halt = false;
  }
  
  /**
   * Easy constructor to fit the OIQM's needs (get the query's fields).
   */
  public OIQM(QM parent, Search s, String newSearchID) {
    
    // Must run first, because the loops below add to the services list it creates.
    initFields();
    
    currentQuery = s.getQuery();
    parentQM = parent;
    searchObj = s;
    searchID = newSearchID;
    
    // Resets the phase counters and makes SSERVICES the search's only phase.
    SearchPhase.SSERVICES.setItemsCompleted(0);
    SearchPhase.SSERVICES.setItemsToDo(0);
    
    s.setPhases(new SearchPhase[] {SearchPhase.SSERVICES});
    
    ArrayList seeds = new ArrayList(currentQuery.getUserSeedURLs());
    int size = seeds.size();
    for (int i = 0; i < size; i++) {
      try {
        // Each seed's toString is parsed as a URL, and malformed ones are dropped. Seeds are
        // marked as starting points and are hidden from the results.
        AddressData ad = new AddressData(seeds.get(i).toString());
        ad.setStartingPoint(true);
        ad.setDisplayToUser(false);
        services.add(ad);
      } catch (MalformedURLException e) {
        //malformed seed URLs are skipped
      }
    }
    //search service specs are turned into SearchServices
    ArrayList svcSpecs = new ArrayList(currentQuery.getSearchServicesArray());
    size = svcSpecs.size();
    for (int i = 0; i < size; i++) {
      try {
        // A spec whose construction throws MalformedURLException is skipped, and the error is
        // printed only in debug mode.
        SearchService ss = new SearchService(
          currentQuery, (SearchServiceSpec)svcSpecs.get(i));
        services.add(ss);
      } catch (MalformedURLException e) {
        if (com.jallavan.Runtime.DEBUG) { e.printStackTrace(); }
      }
    }
    
    // Counts search service specs only, including any skipped above; for example, two specs and
    // three seeds give 2.
    SearchPhase.SSERVICES.setItemsToDo(svcSpecs.size());
    
  }
  
}
