package com.jallavan.gemini;

import com.jallavan.gemini.evaluation.Evaluator;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AnalysisManager {
	
	// Number of addresses scheduled (process() attempts to process)
	private int totalAddressesCount;
	
	// Number of addresses that have been through evaluation
	private int addressesProcessed; 
	
	// List of addresses scheduled to run through evaluation algorithm via process()
	private LinkedList addressQueue; 
	
	// Address objects added to this list when process() is finished with them and analyze() accepted them
	private LinkedList goodAddresses; 
	
	// Address objects added to this list when process() is finished with them and analyze() rejected them
	private LinkedList badAddresses; 
	
	// Evaluation object obtained via GPreferences.getCurrentEvaluator()
	private Evaluator currentEvaluator; 
	
	// Specifies the minimum rating that an address must be at or above in order to be accepted
	// (partner to isUniqueRating())
	private final int minimumRating;  
	
	// Specifies whether or not AddressData objects should have a String
	// denoting ALL visible content generated before evaluation
	private final boolean autoGenerateVisibleContent;
	
	// Tells AnalysisManager the last call has been made to schedule() via lastCall()
	private volatile boolean lastCallMade;
	
	// When true, process() will cease operation
	private volatile boolean cancelFlag;
	
	// Thread which runs cycle() and eventually process()
	private final Thread analysisThread;
	
	// The Search object which created this AnalysisManager. Accepted addresses are added to it as results
	private Search currentSearch;
	
	// This NCM object is used to access its isUniqueRating() and endEvaluate() methods.
	private NCM parentNCM;
	
	
	/**
	 * Creates an AnalysisManager for the given search and starts its evaluation thread.
	 * 
	 * @param searchOBJ  the Search object from which this AnalysisManager's list of AddressData(s) originates
	 * @param parentNCM  the NCM object which created this AnalysisManager
	 */
	public AnalysisManager(Search searchOBJ, NCM parentNCM) {
		this.initialize();	
		
		this.parentNCM = parentNCM;
		
		currentSearch = searchOBJ;
		currentEvaluator = GPreferences.getCurrentEvaluator();
		minimumRating = currentEvaluator.getMinimumAcceptableRating();
		autoGenerateVisibleContent = currentEvaluator.autoGenerateVisibleContent();
		
		// The thread calls cycle() as soon as it starts, so every field cycle() and process() read
		// has to be assigned before analysisThread.start() below.
		analysisThread = new Thread() {
			public final void run() {
				cycle();	
			}
		};
		
		// The completed count is reset before the thread starts, so a progress display never shows
		// a count left over from an earlier search.
		SearchPhase.EVALUATING.setItemsCompleted(0);
		analysisThread.start();	
	}
	
	/**
	 * Adds the given AddressData object to the process queue unless it has already been
	 * queued or evaluated.
	 * 
	 * @param ad  the AddressData object to schedule
	 * @param interrupt  unused
	 */
	public void schedule(AddressData ad, boolean interrupt) {
		// check whether or not this AddressData object has already been added to this
		// AnalysisManager's process queue or been evaluated
		if(goodAddresses.contains(ad) || badAddresses.contains(ad) || addressQueue.contains(ad)) {
			// This check runs without holding the queue lock while the analysis thread may be
			// removing entries, so an address taken off the queue but not yet put in either result
			// list can pass it and be queued again. process() skips such a duplicate.
			return;
		}
		else {
			this.addToQueue(ad);
		}
	}
	
	/**
	 * Only called by local schedule(). Synchronizes access to addressQueue, increments totalAddressesCount,
	 * and calls EVALUATING.setItemsToDo().
	 * 
	 * @param ad  the AddressData object to add to local process queue
	 */
	private final void addToQueue(AddressData ad) {
		synchronized(addressQueue) {
			addressQueue.add(ad);	
		}
		
		// totalAddressesCount counts every address ever queued, not the current queue length.
		// Three scheduled addresses give an items-to-do value of 3, even after some of them are
		// processed.
		SearchPhase.EVALUATING.setItemsToDo(++totalAddressesCount);
	}
	
	
	/**
	 * Adds each AddressData object contained in the given List to the local queue (addressQueue). 
	 * Given List just needs to "contain" AddressData objects, no particular index order required.
	 * 
	 * @param addressDatas  a List containing AddressData objects to be added to the local process queue
	 */
	public void schedule(List addressDatas) {
		Iterator iter = addressDatas.iterator();
		while(iter.hasNext()) {
			this.schedule((AddressData)iter.next(), false);
		}
	}
	
	/**
	 * Signals that the user does not intend to schedule any further addresses via schedule(ad). 
	 * Loop in cycle() will finish when lastCall() has been called, after which the
	 * remaining queue (addressQueue) is processed once more.
	 */
	public void lastCall() {
		// This only sets a flag. The analysis thread sees it after its current process() pass or
		// its 750 ms sleep, then runs one more pass to empty the queue.
		lastCallMade = true;
	}
	
	/**
	 * Run by the analysis thread, this method repeatedly calls process() on the address queue until
	 * lastCall() or cancel() is called, then processes the queue a final time.<br><br>
	 * 
	 * It will then call endEvaluate(totalAddressesCount, goodAddresses) to signify AnalysisManager is finished
	 */
	final void cycle() {
		// The 750 ms sleep keeps the thread from spinning while the queue is empty. An interrupt
		// only cuts the sleep short and does not stop the loop.
		while(lastCallMade == false && cancelFlag == false) {
			this.process();					
			try {
				Thread.currentThread().sleep(750);
			} catch(InterruptedException ignore) {}
		} // end of while loop
		
		// This final pass picks up addresses scheduled after the last loop pass. If cancel() was
		// called, it returns at once and leaves the queue unprocessed.
		this.process();
		
		// endEvaluate receives the live goodAddresses list, not a copy.
		parentNCM.endEvaluate(totalAddressesCount, goodAddresses);
	}
	
	/**
	 * Evaluates every AddressData object currently in the queue that has not been evaluated yet,
	 * stopping early when cancelled.
	 */
	private final void process() {
		AddressData ad;
		while(addressQueue.size() > 0 && cancelFlag == false) {
			
			synchronized(addressQueue) {
				ad = (AddressData)addressQueue.removeFirst();				
			}
			
			// This skips an address that was queued twice through the unlocked check in
			// schedule(), so it is never evaluated twice or counted twice.
			if(goodAddresses.contains(ad) || badAddresses.contains(ad)) continue;
	
			boolean isGood = this.analyze(ad);
			if(isGood) {
				goodAddresses.add(ad);
				// Only accepted addresses are added as results on the Search. Rejected ones are
				// just marked paged.
				currentSearch.addResult(ad);
				
				if(GeminiRuntime.SYS_LOGGING_ON) {
					Logger.sysLog("Evaluated OK: " + ad.getAddress());
				}
			}
			else {
				badAddresses.add(ad);
				ad.paged();												
				
				if(GeminiRuntime.SYS_LOGGING_ON) {
					Logger.sysLog("Evaluated, irrelevant: " + ad.getAddress());
				}
			}		
			
			SearchPhase.EVALUATING.setItemsCompleted(++addressesProcessed);
		}		
	}
	
	
	/**
	 * This method should ONLY be called by process() from within AnalysisManager.
	 * It executes the following major functions:<br><br>
	 * 
	 * 1) Calls generateStringTokenList(ad, true) if autoGenerateVisibleContent is true<br>
	 * 2) Calls current Evaluator.evaluate(ad, state) which analyzes AddressData.rawContent<br>
	 * 3) Sets AddressData object's instance variables based on each Analysis method returned<br>
	 * 4) If the rating is acceptable (and unique, when required), it will page the content and its frames into VM<br>
	 * 5) Calls ad.evaluationFinished()<br><br>
	 * 
	 * @param tempAddress  the AddressData object being evaluated
	 * @return  true if the address was accepted, otherwise returns false 
	 */
	private final boolean analyze(AddressData tempAddress) {
		// set the rating of the starting point to be very high so that it is at the top of
		// the search results.
		if(tempAddress.isStartingPoint()) {
			// A starting point skips evaluation, content-type checks, paging and
			// evaluationFinished(), and is always accepted.
			tempAddress.setRating(10000);
			return true;
		}
		
		boolean good = false;
		
		if(autoGenerateVisibleContent == true) {
			tempAddress.setVisibleContent(AddressUtils.generateStringTokenList(tempAddress, true));
		}
		
		Analysis analysis = currentEvaluator.evaluate(tempAddress, currentSearch.getSearchState());
		
		int rating = analysis.getRating();
		// A rating below the minimum leaves good false, so the address is rejected without its
		// rating, title or flags being set.
		if(rating >= this.minimumRating) {			
			tempAddress.setRating(rating); 
			tempAddress.setSummary(analysis.getSummary());
			
			String tit = analysis.getTitle();		
			// generateTitleString may also return null, so the title can still be null after this
			// fallback.
			if(tit == null) tit = this.generateTitleString(tempAddress);
			tempAddress.setTitle(tit);
			
			tempAddress.setContainsPrimaryKeywords(analysis.containsPrimaryKeywords());
			tempAddress.setContainsPreferredKeywords(analysis.containsPreferredKeywords());
			tempAddress.setContainsRegularExpression(analysis.containsRegularExpression());
			
			// verify if the rawContent contains the requested content types
			this.verifyContentTypes(tempAddress, currentSearch.getQuery());
			boolean hasContentTypes = false;
			// verifyContentTypes only adds types and never removes them, so a content type list
			// that already held entries would also count here.
			if(tempAddress.getContentTypeList().size() > 0) {
				hasContentTypes = true;
			}
			tempAddress.setContainsRequestedContentTypes(hasContentTypes);
			
			if(currentEvaluator.allowDuplicateRatings() == false) {
				// isUniqueRating is checked on the same rating just stored with setRating above.
				good = parentNCM.isUniqueRating(tempAddress.getRating());
			}
			else {
				good = true;
			}
						
			if(good) {
				// page the content and then each of its frames into VM
				if(GeminiRuntime.CONTENT_VM.page(tempAddress.getRawContent().getBytes(), tempAddress.getAddress())) {
					tempAddress.paged();
					
					AddressData[] frames = tempAddress.getFrames();
					for(int i=0, len=frames.length; i<len; ++i) {	
						if(GeminiRuntime.CONTENT_VM.page(frames[i].getRawContent().getBytes(), frames[i].getAddress())) {
							frames[i].paged();
						}
						else if(com.jallavan.Runtime.DEBUG) {
							Logger.log(4, "VM.page() returned false on frame: " + frames[i].getAddress());
						}
					}
				}
				else if(com.jallavan.Runtime.DEBUG) {
					Logger.log(4, "VM.page() returned false: " + tempAddress.getAddress());
				}
			}
		}		
		
		tempAddress.evaluationFinished();
		return good;
	}
	
	
	//======================================================================
	//******  The following methods are utility/helper methods  *************
	//======================================================================
	
	/**
	 * Identifies the content types contained in the specified Address's rawContent. Each requested
	 * ContentTypeSpec of the query is checked: if any of its extensions occurs in the rawContent
	 * followed by a space, a quote or a '>', the content type is added to the address.
	 * 
	 * @param address  the AddressData to check rawContent of
	 * @param currentQuery  the Query whose content types are checked
	 */
	public void verifyContentTypes(AddressData address, Query currentQuery) {
		// make a copy of ContentType list to work on
		ArrayList cTypes = new ArrayList(currentQuery.getContentTypesArray());		
		// The ArrayList constructor has already run on the result, so the null test here never
		// fires.
		if(cTypes == null || cTypes.size() == 0) return;
				
		String content = address.getRawContent().toLowerCase();
		
		boolean containsContentTypes = true;
		
		// Loop through each content type and match its extensions against the content
		// to see if the content type extension is contained.
		int loc;		
		String ext;		
		ArrayList extensions;		
		ContentTypeSpec currentType;		
		for(int i=0; i < cTypes.size(); i++) {
			currentType = (ContentTypeSpec)cTypes.get(i);
			extensions = currentType.getExtensions();
			
			for(int x=0; x < extensions.size(); x++) {
				ext = ((String)extensions.get(x)).toLowerCase();
				
				// An extension counts only when a space, a double quote or '>' follows it, so
				// "pdf" matches in "a.pdf\"" but not in "a.pdfx". All the matching is
				// case-insensitive.
				loc = content.indexOf(ext + ' ');
				if(loc > -1) {
					address.addContentType(currentType);
					break;
				}
				
				loc = content.indexOf(ext + '"');
				if(loc > -1) {
					address.addContentType(currentType);
					break;
				}
				
				loc = content.indexOf(ext + '>');
				if(loc > -1) {
					address.addContentType(currentType);
					break;
				}
				
				// This flag is written but never read.
				containsContentTypes = false;
			}	
		}
		
	}	
	
	//======================================================================
	//******  The following methods are for cancelling operation  ************
	//======================================================================
	
	/**
	 * Stops processing of the address queue.
	 */
	protected void cancel() {
		cancelFlag = true;
	}
	
	/**
	 * Retrieves the title from the address content's title tag if possible.
	 * 
	 * @param ad  the AddressData which generates the title
	 * @return  the title String, or null if none could be found
	 */
	private final String generateTitleString(AddressData ad) {
		String rawContent = ad.getRawContent();
		String lowerContent = rawContent.toLowerCase();
		int length = lowerContent.length();
		
		// try to get the title from the <title> tags
		if(lowerContent.indexOf("title") > -1) {
			int titleStart = lowerContent.indexOf("<title");
			// The fallback catches a title tag written with a space after the opening bracket.
			if(titleStart < 0) { // to get rid of errors in <title> tags entered by page builders
				titleStart = lowerContent.indexOf("< title");
			}
			if(titleStart > -1) {
				int startBracket = lowerContent.indexOf(">",titleStart);
				if(startBracket > -1) {
					// The title text is everything from the first '>' after the tag up to the next
					// '<'.
					int endBracket = lowerContent.indexOf("<",startBracket + 1);
					if(endBracket < length && startBracket > -1 && 
							startBracket < endBracket && endBracket-startBracket > 2) {
						String title = rawContent.substring(startBracket + 1,endBracket).trim();
						
						// do some cleanup on the received title
						try {
							// URLDecoder.decode turns '+' into a space and decodes %XX sequences.
							// A malformed escape throws IllegalArgumentException, which is caught
							// here and leaves the undecoded title.
							title = URLDecoder.decode(title);
						}
						catch(RuntimeException ignore) {}
						
						if(title.length() > 150) {
							// substring(0,149) keeps 149 characters, one fewer than the 150 limit
							// tested above.
							title = title.substring(0,149);
						}
						
						return title;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Called from local constructor. Sets variables to default beginning operation values.
	 * 
	 */
	private final void initialize() {
		// set all counter variables back to start values
		totalAddressesCount = 0;
		addressesProcessed = 0;
		
		addressQueue = new LinkedList();
		goodAddresses = new LinkedList();
		badAddresses = new LinkedList();
		
		lastCallMade = false;
		cancelFlag = false;
	}
}
