/*
 * Crawls fetched pages for links and turns each usable link into a new AddressData. The public
 * crawl sorts the seed list. For each address not yet crawled, it builds an array of that address
 * followed by its frames and passes it to the private crawl. The private crawl pulls hrefs either
 * from around a search service's link cues or by parsing the whole page with Swing's HTML parser.
 * Each link is resolved against a base URL, filtered by extension and normalized, then given
 * visibility and a source taken from its parent. Crawled parents are marked, and some are removed
 * from the Search given to setSearchObj, which must be set before crawling.
 */
package com.jallavan.gemini;

import com.jallavan.gemini.evaluation.ParseException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/** 
 *  An HTMLCrawler implementation which simply crawls for links.
 */
public class DefaultHTMLCrawler implements HTMLCrawler {
    /**
     * Iteration number stamped on every address found, through setIterationFoundAt.
     */
    private int        currentIteration    ;
    /**
     * Number of address units that must yield links before crawl stops; the constructor also
     * reports it to SearchPhase.CRAWLING as the work total.
     */
    private int        numberToBeCrawled   ;
    private boolean    cancelFlag          ;
    private AddressLoaderParent  parent              ;
    /**
     * Search that crawled parents are removed from; initFields leaves it null, so setSearchObj
     * must be called before crawl reaches a hidden or starting-point page.
     */
    private Search     searchOBJ           ;

    /** 
     *  Sets the parent AddressLoaderParent of this crawler.
     */
     public void setParent (AddressLoaderParent alp) { parent = alp; }

     public void setSearchObj(Search s){ searchOBJ = s; }

/* ********** HTMLCrawler methods ********** */
	/**
	* This is the main method of this class. It crawls each not yet crawled address
	* of the list together with its frames and returns the addresses found. Crawling
	* stops once numberToBeCrawled addresses have yielded links.
	*/
	public List crawl (List seedAddresses, boolean diffDomain) {
		// Sorts the caller's list in place by the AddressData natural ordering, so seeds are
		// visited in that order and the list passed in comes back reordered.
		Collections.sort(seedAddresses);
		LinkedList newAddresses = new LinkedList();
		
		int crawledCount = 0;
		Iterator iter = seedAddresses.iterator();
        while (iter.hasNext()) {
            AddressData tempAddress = (AddressData)iter.next();
			if(tempAddress.wasCrawled() == false){
				AddressData[] frames = tempAddress.getFrames();
				// The address goes at index 0 and its frames at 1 onward, so a page and its frames
				// are crawled as one unit and count once toward the limit.
				AddressData[] set = new AddressData[frames.length+1];
				if(frames != null){
					 System.arraycopy(frames, 0, set, 1, frames.length);
				} else {
					if(com.jallavan.Runtime.DEBUG) Logger.log(0, "frames was null");
				}
				set[0] = tempAddress;
				List found = crawl(set, diffDomain);
				// Only units that produced at least one link count, and units giving none are
				// passed over. With numberToBeCrawled 3, a fourth unit with links is never
				// crawled. With 0 or less, the count, which is already 1 after the first
				// increment, never matches, so every seed is crawled.
				if (found.size() > 0) {
					newAddresses.addAll(found);
					SearchPhase.CRAWLING.setItemsCompleted(++crawledCount);
					if (crawledCount == numberToBeCrawled) {
						break;
					}
				}
	        }
		}
		return newAddresses;
	}

	/**
	 * Crawls each address in the array in turn and returns an AddressData for every link that
	 * survives filtering; an address whose raw content is null is logged and left unmarked, so the
	 * public crawl offers it again on a later call.
	 */
	private final List crawl (AddressData[] addresses, boolean diffDomain) {
		LinkedList newAddresses = new LinkedList();
		int size = addresses.length;
		for(int i=0; i<size; i++){
			AddressData tmpAddr = addresses[i];
			String adUrlStr = tmpAddr.getAddress();
	 		// Compared later with each link's domain to decide visibility.
	 		String parentDomain = com.jallavan.gemini.AddressUtils.getDomain(tmpAddr.getURLObj().getHost());
			if(GeminiRuntime.SYS_LOGGING_ON) Logger.sysLog("Crawling: " + adUrlStr);
			String content = tmpAddr.getRawContentNoVM();
			URL baseURL;
			if(content != null){
				 	    // Relative links resolve against whatever AddressUtils.getBaseURL returns
				 	    // for this content and address, falling back to the page's own address,
				 	    // then to null if both fail to parse; with a null base only absolute links
				 	    // resolve, and the rest hit the MalformedURLException below and are
				 	    // skipped.
				 	    String baseString = com.jallavan.gemini.AddressUtils.getBaseURL(content, adUrlStr);
						try{
							baseURL = new URL(baseString);
						} catch(MalformedURLException e){
							if(com.jallavan.Runtime.DEBUG) e.printStackTrace();
							try {
								baseURL = new URL(adUrlStr);
							} catch(MalformedURLException err) {
								if(com.jallavan.Runtime.DEBUG) err.printStackTrace();
								baseURL = null;
							}
						}
						
						String[] links;
						
						// Search services that declare link cues are scanned only near those cues;
						// every other page is parsed in full for anchor hrefs.
						if(tmpAddr instanceof SearchService && ((SearchService)tmpAddr).getSpec().getLinkCues().length > 0) {
							 links = extractCuedLinks(content, ((SearchService)tmpAddr).getSpec().getLinkCues());
							 if(com.jallavan.Runtime.DEBUG) System.out.println("Used link cues for crawling, got " + links.length + " links.");
						} else {
							 links = extractAllLinks(tmpAddr.getRawContentNoVM(), tmpAddr.getURLObj());
						}
						int bsize = links.length;
                        for(int yy=0; yy<bsize; yy++){
							String url = links[yy];
							URL tempURLOBJ;
							try{
								tempURLOBJ = new URL(baseURL, url);
							} catch (MalformedURLException e){
								if(com.jallavan.Runtime.DEBUG) Logger.log(0, e);
								continue;
							}
 							// getFile includes the query string, so "/get?f=x.pdf" ends with
 							// ".pdf" and is skipped as well.
 							String filename = tempURLOBJ.getFile();

							// skip links to known non-HTML files
							if(filename.indexOf(".") > -1) {
								 // .html and .htm pass through; the empty branch only keeps them
								 // out of the skip list below.
								 if(filename.endsWith(".html") || filename.endsWith(".htm")){
								} else if(filename.endsWith(".pdf")
								|| filename.endsWith(".doc")
 								|| filename.endsWith(".rtf")
 								|| filename.endsWith(".jpg")
 								|| filename.endsWith(".gif")
 								|| filename.endsWith(".mov")
 								|| filename.endsWith(".rm")
 								|| filename.endsWith(".ps")
 								|| filename.endsWith(".mp3")
 								|| filename.endsWith(".mpg")
 								|| filename.endsWith(".mpeg")
 								|| filename.endsWith(".tiff")
 								|| filename.endsWith(".ram")									
 								|| filename.endsWith(".png")
								|| filename.endsWith(".avi")) {
	 								continue;
								}
							}
		
							//try to resolve any relative references to protect on creating duplicate
							// addresses to point at the same thing.
							try {
								// On IOException url keeps the link text as extracted rather than
								// the resolved form.
								url = zapRelativeURLgremlins(tempURLOBJ);
							} catch (IOException e) {
								if(com.jallavan.Runtime.DEBUG) Logger.log(0, e);
							}
								
							// drop the fragment
							int lastHash = url.lastIndexOf("#");
							// Only a '#' after the last '/' is cut, so "a.com/p.html#top" becomes
							// "a.com/p.html"; with no '#', -1 never exceeds lastIndexOf("/"),
							// which is itself at least -1.
							if(lastHash > url.lastIndexOf("/")) {
								url = url.substring(0, lastHash);
							}
							
							int secondHTTP;
							String lowerUrl = url.toLowerCase();
							// The encoded form is checked first. For example
							// "x.com/r?u=http%3A%2F%2Fy.com%2Fp&t=1" becomes
							// "http%3A%2F%2Fy.com%2Fp" after the '&' is cut, and is then decoded
							// below. The link's own scheme at index 0 is no embedded address.
							if((secondHTTP = lowerUrl.lastIndexOf("http%3A%2F%2F")) > 0 ||
								 (secondHTTP = lowerUrl.lastIndexOf("http://")  ) > 0) {
								url = url.substring(secondHTTP);
								
								// cut off the last parameter after the embedded address
								secondHTTP = url.lastIndexOf("&");
								if(secondHTTP != -1) {
									url = url.substring(0, secondHTTP);
								}
							}
							// undo repeated URL encoding of the address
							if(url.charAt(4) ==  '%') {
								int encodeCount = 0;
								while(url.charAt(4) == '%' && encodeCount < 4) {
									try {
										url = URLDecoder.decode(url);
										encodeCount++;
									} catch(RuntimeException rex) {
										 if(com.jallavan.Runtime.DEBUG) rex.printStackTrace();
										 break;
									}
								}
							}
							AddressData genesis;
							URL urlObj;
							try{
								// Strings that the AddressData constructor rejects as URLs are
								// dropped here.
								genesis = new AddressData(url);
								urlObj = genesis.getURLObj();
							} catch(MalformedURLException e){
								if(com.jallavan.Runtime.DEBUG){
									Logger.log(3, "Bad URL found (" + url + "\nin: " + adUrlStr);
									e.printStackTrace();
								}
								continue;
							}
							boolean equivDomain = parentDomain.equals(com.jallavan.gemini.AddressUtils.getDomain(urlObj.getHost()));
							// Links from a search service record the service name as their source.
							// When diffDomain is set, links in the service's own domain are
							// hidden, and all others go to AddressData.guessVisibility.
							if(tmpAddr instanceof SearchService) {
								SearchService ss = (SearchService)tmpAddr;
								genesis.setCullSource(ss.getSSName());
								genesis.setCulledFromSS(true);
								if(diffDomain && equivDomain) {
									genesis.setDisplayToUser(false);
								} else {
									genesis.setDisplayToUser(AddressData.guessVisibility(lowerUrl, urlObj));
								}
								
							} else {
								boolean visible;
									// On ordinary pages, a starting point makes every link visible
									// and a hidden parent hides links in its own domain; otherwise
									// guessVisibility decides.
									if(tmpAddr.isStartingPoint()) {
									visible = true;
								} else if(!tmpAddr.displayToUser() && equivDomain) {
									visible = false;
								} else {
									visible = AddressData.guessVisibility(lowerUrl, urlObj);
								}									
								genesis.setDisplayToUser(visible);
								genesis.setCulledFromSS(false);
								// The source is the parent's address when the parent is shown or a
								// starting point; otherwise the parent's own source is inherited,
								// so links reached through hidden pages trace back to the last
								// shown page.
								if( (tmpAddr.displayToUser() || tmpAddr.isStartingPoint()) ) {
									genesis.setCullSource(adUrlStr);
								} else {
									genesis.setCullSource(tmpAddr.getCullSource());
								}
							}
							genesis.setIterationFoundAt(currentIteration);
							newAddresses.add(genesis);
                        }
						tmpAddr.setCrawled();
						tmpAddr.crawlingFinished();
						// Hidden parents and starting points are taken out of the Search once
						// crawled; shown parents stay.
						if(!tmpAddr.displayToUser() || tmpAddr.isStartingPoint() ) {
							searchOBJ.remove(tmpAddr);
						}
			} else {
				if (com.jallavan.Runtime.DEBUG) Logger.log(10, "null content in HTMLCrawler: " + adUrlStr);
			}
		}
		return newAddresses;
	}

	/**
	 * Finds links near marker strings. For each cue, the text is cut into regions from one
	 * occurrence of the cue to the next, the last running to the end, and the first anchor href in
	 * each region is collected; the HashSet drops duplicates and keeps no order.
	 */
	private static final String[] extractCuedLinks(String content, String[] cues) {
        HashSet links = new HashSet();
		int size = cues.length;
		for(int i = 0; i < size; i++) {
			String cue = cues[i];
			int startCue;
			int endCue;
			boolean nextCue = false;
			startCue = 0;
			endCue = 0;
			while(!nextCue) {
				if(endCue == 0) {
					startCue = content.indexOf(cue, 0);
				} else {
					startCue = endCue;
				}
				// Searching from startCue + 1 stops the same occurrence being found again; when no
				// later cue exists, the region runs to the end and this is the cue's last pass.
				endCue = content.indexOf(cue, startCue + 1);
				if(endCue < 0) {
						nextCue = true;
						endCue = content.length();
				}
				int abr = content.indexOf("<a ", startCue);
				// Spellings are tried in this order, and the first one found inside the region is
				// used even if another spelling appears earlier in it.
				if(abr < 0 || abr > endCue) {
					abr = content.indexOf("<A ", startCue);
					if(abr < 0 || abr > endCue) {
						abr = content.indexOf("< a ", startCue);
						if(abr < 0 || abr > endCue) {
							abr = content.indexOf("< A ", startCue);
							if(abr < 0 || abr > endCue) {
								continue;
							}
						}
					}
				}
				int cbr = content.indexOf(">", abr);
				if(cbr >= 0 && cbr <= endCue) {
					int href = content.indexOf("href", abr);
					// "href" must start inside the tag, before its '>'. For <a href="/x?p=1">, the
					// start skips past =" to '/', and the end stops at the closing quote, giving
					// "/x?p=1".
					if(href >= 0 && href <= endCue && href <= cbr) {
						href += 4;
						char cursor;
						for(; href < cbr; href++) {
							cursor = content.charAt(href);
							if(cursor != ' ' && cursor != '=' && cursor != '"' && cursor != '\'') {
								break;
							}
						}
						// The href ends at a space or quote, or else at the end of the tag.
						int endHref = href;
						for(; endHref < cbr; endHref++) {
							cursor = content.charAt(endHref);
							if(cursor == ' ' || cursor == '"' || cursor == '\'') {
								break;
							}
						}
						links.add(content.substring(href, endHref));
					}
				}
			}
		}
        return (String[])links.toArray(new String[links.size()]);
    }

	/** 
     * Crawl for links within the raw content of this AddressData.
     */
    private static final String[] extractAllLinks (String content, URL source) {
        HashSet linkSet = new HashSet();
		
	    HTMLDocument doc = null;
	    try{
			doc = createParsedHTMLDocument(content);
	    } catch(ParseException e){
	        if(com.jallavan.Runtime.DEBUG) e.printStackTrace();
	        return new String[0];
	    }
	    
		String parentDomain = AddressUtils.getDomain(source.getHost());
		boolean isGoogle = false;
		if(parentDomain.indexOf("google") > -1) {
			isGoogle = true;
		}
        HTMLDocument.Iterator htmliter = doc.getIterator(HTML.Tag.A);
        while (htmliter.isValid()) {
            AttributeSet link = htmliter.getAttributes();
            Object href = link.getAttribute(HTML.Attribute.HREF);
            if (href != null && href instanceof String) {
                String hrefStr = href.toString();
                if (!hrefStr.startsWith("mailto:") && !hrefStr.startsWith("javascript:")) {
					
				// skip Google's cache and translation links
				if(isGoogle && ( (hrefStr.indexOf("search?q=cache") > -1)
					||(hrefStr.indexOf("translate?") > -1)
					||(hrefStr.indexOf("translate_c?") > -1) )) {
						// The iterator must be advanced before continue, or the loop would stay on
						// the same tag forever.
						htmliter.next();
						continue;
				}	
					   
                linkSet.add(href);
                }
            }
            htmliter.next();
        }
        return (String[])linkSet.toArray(new String[linkSet.size()]);
    }
    
	/**
      *  Sets the cancel flag. */
    public void cancel () {
        cancelFlag = true;
    }

/* ********** END HTMLCrawler methods ********** */

	/** Resolves /../ and /./ segments in the path of the URL.
	 */
	private final String zapRelativeURLgremlins(URL newAddress) throws IOException {
		String url = newAddress.toExternalForm();
        if (url.indexOf("/../") == -1 && url.indexOf("/./") == -1) {
			return url;
        }
        
		// store everything up to the "path" part of URL
        String protocolHostPort = newAddress.getProtocol()+"://"+newAddress.getHost();
		// -1 means the URL names no port, so none is appended.
		if (newAddress.getPort() != -1) // not the default
			protocolHostPort += ":" + newAddress.getPort();

		String canonicalPath = new File(newAddress.getPath()).getCanonicalPath();
		return protocolHostPort + canonicalPath;
	}
	
	/**
	 * Removes empty color and bgcolor attributes, then parses into a new HTMLDocument; any
	 * Throwable from parsing is rethrown as a ParseException carrying its text.
	 */
	private static final HTMLDocument createParsedHTMLDocument (String phtml) throws ParseException {
		String p = phtml;
		if(com.jallavan.gemini.AddressUtils.indexOfIgnoreCase(p, "color=\"\"", 0) > -1) {
			p = com.jallavan.gemini.AddressUtils.replace(p, "color=\"\"", "");
		}
		
		
		if(com.jallavan.gemini.AddressUtils.indexOfIgnoreCase(p, "bgcolor=\"\"", 0) > -1) {
			p = com.jallavan.gemini.AddressUtils.replace(p, "bgcolor=\"\"", "");
		}

	    try{
	        HTMLDocument doc = new HTMLDocument();
			StringReader reader = new StringReader(p);
	        HTMLEditorKit.Parser parser = new ParserDelegator();
	        HTMLEditorKit.ParserCallback htmlReader = doc.getReader(0);
	        // The true argument makes the parser ignore charset declarations in the markup; flush
	        // then pushes the reader's buffered content into the document.
	        parser.parse(reader, htmlReader, true);
	        htmlReader.flush();
	        return doc;
	    } catch(Throwable t){
	        if(com.jallavan.Runtime.DEBUG) t.printStackTrace();
	        throw new ParseException("" + t);
	    }
	}

	/** 
      * A helper method to initialize fields in the constructor.
      */
    private final void initFields () {
		currentIteration = 0;
		cancelFlag = false;
		searchOBJ = null;
    }

	/** 
     * Constructs a new DefaultHTMLCrawler.
     * @param currentIteration an int representing the current iteration
     * @param numberToBeCrawled the number of addresses to crawl
     */
    protected DefaultHTMLCrawler (int currentIteration, int numberToBeCrawled) {
	    // initFields runs first, so the assignments below override the zero iteration it sets.
	    initFields();
		this.currentIteration = currentIteration;
		this.numberToBeCrawled = numberToBeCrawled;
		SearchPhase.CRAWLING.setItemsToDo(numberToBeCrawled);
    }

}
