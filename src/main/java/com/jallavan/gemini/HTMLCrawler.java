package com.jallavan.gemini;

import java.util.List;

/**
 * This is to crawl through a page.
 *
 */
public interface HTMLCrawler {
	
	 /**
	  * Crawl through the page to find more urls.
	  */
	 public List crawl(List addressesObj, boolean linkOutside);
	 
	 /** 
	  * Set the parent
	  */
	 public void setParent(AddressLoaderParent parent);
	 
	 /**
	  * Gives the crawler the Search whose results and state it works against.
	  */
	 public void setSearchObj(Search searchObj);
	 
	 /** Stops a running crawl. */
	 public void cancel();
}
