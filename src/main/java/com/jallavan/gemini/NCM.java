package com.jallavan.gemini;

import com.jallavan.util.ThreadPool;

import java.util.Iterator;
import java.util.List;

/**
 * Network Communication Manager.
 *
 */
public class NCM implements AddressLoaderParent {

	AnalysisManager analysisMgr;
	
	private QM currentQM;
	private String searchID;
	//stores results across iterations
	Search searchObj;
	
	private volatile boolean halt;
	private AddressLoader addressLoader;
	private HTMLCrawler htmlCrawler;
	
	private Thread NCMThread;
	
	//number of pages handed to the loader in this iteration, reported in 'loadingFinished(...)'
	private int preSize;
	
	/**
	 * Starts processing the addresses passed to it.
	 */
	public void start(final List newAddresses) {
		
        // Loading runs on its own thread so start returns at once; the AnalysisManager is created
        // on that thread before loading begins.
        NCMThread = new Thread() {
            public final void run() {
        		//create the AnalysisManager here
        		analysisMgr = new AnalysisManager(searchObj, NCM.this);
        		startLoading(newAddresses);
            }
        };
		
		NCMThread.start();
	}
	
	/**
	 * Makes sure that no pages are being processed that already have been processed.
	 * If pages remain, starts loading them; if not, ends the search.
	 */
	final void startLoading(List addresses) {
		
		// Every phase checks halt first, so after cancelSearch no new phase starts even if
		// callbacks are still arriving.
		if (halt) { return; }
		
		if (com.jallavan.Runtime.DEBUG) Logger.log(0, new StringBuffer("addresses before 'shouldWeProcess': ").
				append(addresses.size()).toString());
		
		int count = searchObj.getIteration();
		
		if (count != 0) {
			currentQM.output(new OutputShuttle(
					new StringBuffer("****** Starting Iteration ").
							append(count).append(" ******\n").toString()
			));
		}
					
		if (GeminiRuntime.SYS_LOGGING_ON) {
			Logger.sysLog("");
			Logger.sysLog(new StringBuffer("Starting iteration ").
					append((count)).append(" with ").
					append(addresses.size()).append(" pages to process.").toString());
		}
		
		//drop addresses that have already been processed

		Iterator iter = addresses.iterator();
		while(iter.hasNext()){
		  // Removes addresses already handled in earlier iterations; the list passed in is changed
		  // in place.
		  if (!searchObj.isUniqueURL((AddressData)iter.next())) {
		    iter.remove();
		  }
		}

		// Nothing new to process, so the search ends instead of starting an empty load.
		if (addresses.size() == 0) {
			endSearch();
			return;
		}
		
		// Kept so loadingFinished can report "n out of preSize".
		preSize = addresses.size();
		
		SearchState ss = searchObj.getSearchState();
		// The loader reports back through addressLoaded and loadingFinished on this object.
		addressLoader = new DefaultAddressLoader(this, addresses,
			ss.getStandardPageTimeout(), ss);
	}
	
	/**
	 * This only exists to propagate an addressLoaded call from the AddressLoader
	 * to the AnalysisManager.
	 */
	public void addressLoaded(AddressData ad) {
		// Each page goes to analysis as soon as it loads, before loading as a whole is done.
		analysisMgr.schedule(ad, true);
	}
	
	/**
	 * Called from the AddressLoader. Proceeds to evaluation phase, if appropriate,
	 * and informs the QM.
	 */
	public synchronized void loadingFinished(List addresses) {

		if (halt) { return; }
		
		if (com.jallavan.Runtime.DEBUG) Logger.log(0, "******in NCM.loadingFinished()...should be called just once");
		// The reference is cleared so cancelSearch no longer cancels a loader that has finished.
		addressLoader = null;
		
		if ((addresses == null) || (addresses.size() == 0)) {
			endSearch(); return;
		}
		
		currentQM.output(new OutputShuttle(
				new StringBuffer().append(addresses.size()).
						append(" out of ").append(preSize).
						append(" pages loaded successfully.").toString()));	
		goEvaluate(addresses);
		
	}
	
	/**
	 * Hands the loaded addresses to the AnalysisManager and tells it
	 * that no more addresses will follow.
	 * @param addresses	List<AddressData> in order of last access, not rating order.
	 */
	private final void goEvaluate(List addresses) {
		
		if (halt) { return; }
		
		if (com.jallavan.Runtime.DEBUG) Logger.log(0, "***************Last call on evaluation");
		
		analysisMgr.schedule(addresses);
		// Must come after the final schedule, since it tells the analyzer that no more addresses
		// will follow.
		analysisMgr.lastCall(); //this tells it no more any calls are coming

	}
	
	/**
	 * Called by the analyzer when done analyzing all of the provided addresses.
	 * Reports the relevant addresses to the QM and, if the QM says so,
	 * proceeds to crawling.
	 */
	void endEvaluate(int size, List goodAddresses) {
		
		if (halt) { return; }
		
		// Analysis is done; clearing it keeps cancelSearch from reaching an old manager.
		analysisMgr = null;
		currentQM.output(new OutputShuttle(
			new StringBuffer().append(getVisibleResultsSize(goodAddresses)).
					append(" of the loaded pages were relevant to your query.").
					toString()
		));
		
		// The QM decides whether crawling follows; if it returns false this iteration ends here.
		boolean goToNextStep = currentQM.statusNCM(searchID, goodAddresses,
				SearchPhase.EVALUATING);
				
		if (goToNextStep) { goCrawl(); } 
	
	}
	
	/**
	 * This is determine the number of AddressDatas that are going to actually be
	 * displayed to the user.
	 */
	private final int getVisibleResultsSize(List al) {
		
		int c = 0;
		Iterator iter = al.iterator();
		while(iter.hasNext()){
		  if (((AddressData)iter.next()).displayToUser()) { c++; }
		}
		return c;	
	}
	
	/**
	 * Have the HTMLCrawler take over to look through the current results for new
	 * addresses and pass them to the QM.
	 */
	private final void goCrawl() {

		if (halt) { return; }
		
		// Progress counters are static on the phase, so they are reset here before each crawl.
		SearchPhase.CRAWLING.setItemsCompleted(0);
		SearchPhase.CRAWLING.setItemsToDo(0);
		searchObj.setPhases(new SearchPhase[] {SearchPhase.CRAWLING});
			
		// The crawler is numbered as the next iteration and capped by the query's pages per crawl
		// iteration.
		htmlCrawler = new DefaultHTMLCrawler(searchObj.getIteration() + 1,
				searchObj.getQuery().getPagesPerCrawlIteration());
		htmlCrawler.setParent(this);
		htmlCrawler.setSearchObj(searchObj);
		
		// Runs on the calling thread; false keeps the crawl from leaving the sites of the current
		// results.
		List l = htmlCrawler.crawl(searchObj.getResults(), false);
		if (GeminiRuntime.SYS_LOGGING_ON) {
			Logger.sysLog("Found " + (l.size()) + " new pages via Localized Webcrawling");
		}
		
		currentQM.output(new OutputShuttle(
			new StringBuffer().append(l.size()).
					append(" new pages found by analyzing current results.").toString()));
		currentQM.statusNCM(searchID, l, SearchPhase.CRAWLING);
		crawlingFinished();
		
	}
	
	private final void crawlingFinished() {
		
		htmlCrawler = null;
		
	}
	
	/*
	 * Asks the search object whether the rating is unique.
	 */
	boolean isUniqueRating(int rating) {
		return searchObj.isUniqueRating(rating); 
	}
		
	/**
	 * Notifies the QM that the search is ending. 
	 */
	private final void endSearch() {
		
		// The search ends through the QM's cancel, so the QM handles shutdown.
		currentQM.cancel(searchID);
		
	}
	
	/*
	 * For the QM
	 */
	Search getSearchOBJ() { return searchObj; }
	
	/**
	 * Stops this search from executing
	 */
	void cancelSearch() {

		if (com.jallavan.Runtime.DEBUG) Logger.log(0, "NCM got cancel order");
		// Set before cancelling the children so that callbacks they fire return at once. Each
		// child is read once, since the search thread may clear it meanwhile.
		halt = true;
		AnalysisManager am = analysisMgr;
		if (am != null) {
			am.cancel();
		}
		AddressLoader al = addressLoader;
		if (al != null) {
			al.cancel();
		}
		HTMLCrawler hc = htmlCrawler;
		if (hc != null) {
			hc.cancel();
		}
		
	}
	
	public ThreadPool getThreadPool() {
		return searchObj.getThreadPool();
	}
	
	private final void initFields() {
		halt = false;
	}
	
	/**
	 * For testing purposes. 
	 */
	public NCM() { 
		initFields();
		// Level 9 passes any MIN_ERROR up to 9.
		Logger.log(9, "\n\nThis is for testing NCM only.  You are a bad person.\n\n"); 
	}
	
	/**
	 * @param parentRef	The parent QueryMaster (for message passing)
	 * @param newSearchID
	 * @param searchOBJRef	Search state object
	 */
	public NCM(QM parentRef, String newSearchID, Search searchOBJRef) {

		initFields();
		
		currentQM = parentRef;
		searchID = newSearchID;
		searchObj = searchOBJRef;
				
		// The evaluation counters are static and shared, so they are reset for each new NCM.
		SearchPhase.EVALUATING.setItemsCompleted(0);
		SearchPhase.EVALUATING.setItemsToDo(0);
		searchObj.setPhases(new SearchPhase[] {SearchPhase.LOADING, 
			SearchPhase.EVALUATING});
		
	}
	
}
