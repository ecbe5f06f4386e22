/*
 * Downloads one address as a pool work unit and fills its AddressData with the page text, size in
 * kilobytes and modification date. run drives loadMe, which calls urlLoader to fetch bytes into
 * the reused loadResult buffer. loadMe then follows HTTP 3xx redirects and meta http-equiv URLs by
 * rewriting the address and calling itself again, with one redirectCount shared across those
 * calls. Pages containing a frameset have up to four frames loaded synchronously through child
 * instances marked loadingFrame. The run flag, cleared by halt, and a null address loader are
 * checked between steps, so a halted or timed-out load returns false early.
 */
package com.jallavan.gemini;

import com.jallavan.Runtime;
import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.util.UnitOfWork;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Default implementation of {@link ActiveAddress}
 */
public class DefaultActiveAddress extends UnitOfWork implements ActiveAddress {
	static {
		// Turns off automatic redirects for every HttpURLConnection in the JVM, so 3xx responses
		// reach urlLoader and are followed by loadMe, where each one counts toward the redirect
		// limit.
		HttpURLConnection.setFollowRedirects(false);
	}
	private AddressData myAddressData;
	private String rawContent;
	private long dateModified;
	/**
	 * The listener in DefaultAddressLoader reads loaded; loadingFrame stops frameset handling, so
	 * a frame's own frameset is not expanded again.
	 */
	public boolean loaded, loading, attempted, containsFrames, loadingFrame;
	public long timeStarted;
	/**
	 * Counts every loadMe call on this instance, the first included, so with the limit of 4 at
	 * most three redirects are followed.
	 */
	private int redirectCount;
	private AddressLoader myAddressLoader;
	/**
	 * Byte cap for pages that are neither starting points nor search services; it drops to 0 when
	 * the loader is detached.
	 */
	private int maxBytesToDownload;
	/**
	 * One buffer is reused across redirect passes and reset before each fetch.
	 */
	private ExposedByteArrayOutputStream loadResult;
	private HttpHeader[] secondaryRequestHeaders;
	/**
	 * urlLoader sets this and redirect3xxURL on a 3xx response; loadMe consumes and clears both.
	 */
	private boolean redirect3xxInProgress;
	private String redirect3xxURL;
	
	private boolean run;
	
	public final void setAddressData(AddressData ad) {
		myAddressData = ad;
	}
	public final AddressData getAddressData() {
		return myAddressData;
	}
	public final void halt(){
		run = false;
	}
	/**
	 * Success is recorded only when loadMe returns true and content was stored; afterwards the
	 * loader reference and the raw text, already passed to the AddressData, are dropped.
	 */
	public void run() {
		loading = true;
		attempted = true;
		if(loadMe(false)){
			loaded = true;
			loading = false;
			
			if(rawContent==null){
				loaded = false;
			}
		}else{
			loaded = false;
			loading = false;
		}
		myAddressLoader = null;
		rawContent = null;
	}
	public final boolean isLoaded() {
		return loaded;
	}
	protected void setAddressLoader(AddressLoader loader){
		myAddressLoader = loader;
		// A null loader marks a timed-out load: loadMe stops at its next loader check unless
		// forced, and a limited read in progress stops after its next chunk, since any count
		// exceeds 0.
		if (myAddressLoader == null)
			maxBytesToDownload = 0;
	}
	void addRequestHeaders(HttpHeader[] headers) {
		secondaryRequestHeaders = headers;
	}
	
	/**
	 *Loads the data at this address into its address data, following redirects and frames.
	 *
	 *@param forceIgnoreNoAddressLoader whether to keep loading when no address loader is set
	 */
	public boolean loadMe(boolean forceIgnoreNoAddressLoader) {
		// A halted unit does no network work.
		if (!run)
			return false;
		redirectCount++;
		
		// First call gives 1, redirects give 2, 3 and 4, and a fifth call is refused.
		if (redirectCount > 4) {
			if (Runtime.DEBUG) Logger.log(0, "Too many redirects, canceling load");
			return false;
		}
		
		URL urlOBJ = myAddressData.getURLObj();
		String url = myAddressData.getAddress();
		
		if (urlOBJ.getFile().indexOf(".") > -1 && !url.endsWith(".html") && !url.endsWith(".htm")) { //we only want to load html stuff
			// Only paths containing a dot are screened, by the address's ending: for example
			// .../report.pdf is refused, while .../page.php or a dotless path is fetched.
			if (url.endsWith(".pdf")||url.endsWith(".doc") ||url.endsWith(".rtf") ||url.endsWith(".jpg")
			||url.endsWith(".gif")||url.endsWith(".mov")||url.endsWith(".rm")||url.endsWith(".ps")||
			url.endsWith(".mp3")||url.endsWith(".mpg")||url.endsWith(".mpeg") || url.endsWith(".tiff") ||
			url.endsWith(".ram") || url.endsWith(".png") || url.endsWith(".avi"))
				return false;
		}
		
		loadResult.reset();
		// This local hides the field of the same name; it is also false on a 3xx, so the redirect
		// check below must come before the failure check.
		boolean loaded = urlLoader(loadResult);
		
		if (!run)
			return false;
		
		if (redirect3xxInProgress) {
			URL u = myAddressData.getURLObj();
			if (u == null)
				return false;
			try {
				myAddressData.setAddress(u, redirect3xxURL);
				URL new_u = myAddressData.getURLObj();
				// A redirect to another domain flags the address for display to the user.
				if (!AddressUtils.getDomain(u.getHost()).equals(AddressUtils.getDomain(new_u.getHost())))
					myAddressData.setDisplayToUser(true);
			} catch (MalformedURLException e) {
				if (Runtime.DEBUG) e.printStackTrace();
				return false;
			}
			redirect3xxInProgress = false;
			redirect3xxURL = null;
			// The recursive call increments redirectCount, which bounds the redirect chain.
			return loadMe(forceIgnoreNoAddressLoader);
		}
		
		// A failed fetch, or a loader detached by timeout when not forced, ends the load before
		// anything is stored.
		if (!loaded || (!forceIgnoreNoAddressLoader && myAddressLoader == null))
			return false;
		// Bytes decode with the platform default charset; the stored length is whole kilobytes by
		// integer division, so 2500 bytes gives 2.
		rawContent = new String(loadResult.getBytes(), 0, loadResult.size());
		myAddressData.setContentLength(loadResult.size()/1024);
		myAddressData.setRawContent(rawContent);
		myAddressData.setDateModified(dateModified);
		String lowerContent = rawContent.toLowerCase();
		int length = lowerContent.length();
		String headTag = "";
		String lowerHeadTag = "";
		// Indexes found in the lowercased copy are applied to rawContent to cut out the head
		// section.
		int headStart = lowerContent.indexOf("<head");
		if (headStart < 0)
			headStart = lowerContent.indexOf("< head"); //check for variants of <head that might trip us up
		if (headStart > -1) {
			int headEnd = lowerContent.indexOf("</head", headStart);
			if (headEnd < 0) {
				headEnd = lowerContent.indexOf("< /head", headStart);
				if (headEnd < 0) {
					headEnd = lowerContent.indexOf("< / head", headStart);
					if (headEnd < 0) {
						headEnd = lowerContent.indexOf("</ head", headStart);
					}
				}
			}
			if (headEnd > -1) {
				if (headStart > -1 && headEnd < length && headStart < headEnd) {
					headTag = rawContent.substring(headStart, headEnd);
					lowerHeadTag = headTag.toLowerCase();
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			// With no usable head the page counts as loaded, and neither meta redirects nor frames
			// are examined.
			return true;
		}
		
		String baseURL = null;
		if (!forceIgnoreNoAddressLoader && myAddressLoader == null)
			return false;
		int nextMeta = lowerHeadTag.indexOf("meta", 0);
		// Meta values are gathered only when http-equiv occurs somewhere in the head; each meta
		// tag is scanned up to its closing bracket for url, then =, and the value ends at the next
		// double quote or at the bracket.
		if (nextMeta > -1 && lowerHeadTag.indexOf("http-equiv") > -1) {
			baseURL = AddressUtils.getBaseURL(rawContent, url);
			ArrayList metaContents = new ArrayList();
			int offset = 0;
			while (nextMeta > -1) {
				int endBracket = lowerHeadTag.indexOf(">", nextMeta);
				if (endBracket < 0)
					break;
				int attrStart = lowerHeadTag.indexOf("url", nextMeta);
				if (attrStart >= 0 && attrStart <= endBracket) {
					int urlStart = lowerHeadTag.indexOf("=", attrStart);
					if (urlStart >= 0 && urlStart <= endBracket) {
						int urlEnd = lowerHeadTag.indexOf("\"", urlStart);
						if (urlEnd < 0 || urlEnd > endBracket)
							urlEnd = endBracket;
						String reDirURL = headTag.substring(urlStart+1, urlEnd).trim();
						if (reDirURL.length() >= 2) {
							char check = reDirURL.charAt(0);
							if (check == '"' || check == '\'')
								reDirURL = reDirURL.substring(1, reDirURL.length());
							check = reDirURL.charAt(reDirURL.length()-1);
							if (check == '"' || check == '\'')
								reDirURL = reDirURL.substring(0, reDirURL.length()-1);
							metaContents.add(reDirURL.trim());
						}
						// Moving offset past the parsed part keeps the next search from finding
						// the same meta tag.
						offset = urlEnd;
					} else {
						offset = attrStart;
					}
				} else {
					offset = endBracket;
				}
				nextMeta = lowerHeadTag.indexOf("meta", offset);
			}
			String[] contents = (String[])metaContents.toArray(new String[metaContents.size()]);
			for (int i = 0, size = contents.length; i < size; i++) {
				// Only values containing http are used, cut from that point and resolved against
				// the page's base URL; the first valid one replaces the address and restarts the
				// load, and malformed ones are skipped.
				int httpLoc = AddressUtils.indexOfIgnoreCase(contents[i],"http",0);
				if (httpLoc > -1) {
					try {
						String u = new URL(new URL(baseURL), contents[i].substring(httpLoc, contents[i].length())).toExternalForm();
						myAddressData.setAddress(u);
						return loadMe(forceIgnoreNoAddressLoader);
					} catch (MalformedURLException e) {
						if (Runtime.DEBUG) e.printStackTrace();
					}
				}
			}
		}
		if (!forceIgnoreNoAddressLoader && myAddressLoader == null)
			return false;
		
		//check for frames
		if (!loadingFrame && lowerContent.indexOf("frameset") > -1) {
			loadingFrame = true; //should keep us from continually looking for/loading frames in the same
			// doc
			if (baseURL == null)
				baseURL = AddressUtils.getBaseURL(rawContent, url);
			ArrayList stl = new ArrayList();
			int offset = 0;
			// Searching for "frame " matches frame tags but not the frameset tag, where frame is
			// followed by s.
			int nextFrame = lowerContent.indexOf("frame ", 0);
			while (nextFrame > -1) {
				int endBracket = lowerContent.indexOf(">", nextFrame);
				if (endBracket < 0)
					break;
				int attrStart = lowerContent.indexOf("src", nextFrame+4);
				if (attrStart >= 0 && attrStart <= endBracket) {
					int urlStart = lowerContent.indexOf("=", attrStart);
					if (urlStart >= 0 && urlStart <= endBracket) {
						// Here the value ends at the next space or at the tag's bracket: <frame
						// src="top.html"> yields top.html once the quotes are stripped below, and
						// duplicates are dropped.
						int urlEnd = lowerContent.indexOf(" ", urlStart+3);
						if (urlEnd < 0 || urlEnd > endBracket)
							urlEnd = endBracket;
						String frURL = rawContent.substring(urlStart+1, urlEnd).trim();
						if (frURL.length() >= 2) {
							char check = frURL.charAt(0);
							if (check == '"' || check == '\'')
								frURL = frURL.substring(1, frURL.length());
							check = frURL.charAt(frURL.length()-1);
							if (check == '"' || check == '\'')
								frURL = frURL.substring(0, frURL.length()-1);
							frURL = frURL.trim();
							if (!stl.contains(frURL))
								stl.add(frURL);
						}
						offset = urlEnd;
					} else {
						offset = attrStart;
					}
				} else {
					offset = endBracket;
				}
				nextFrame = lowerContent.indexOf("frame ", offset);
			}
			String[] frameURLs = (String[])stl.toArray(new String[stl.size()]);
			int framesCount = 0;
			ArrayList frames = new ArrayList();
			for (int i = 0, size = frameURLs.length; i < size; i++) {
				if (!run)
					return false;
				// framesCount counts only successful loads, so failures do not use up the limit
				// and at most four frames are attached.
				if (framesCount > 3) {
					if (Runtime.DEBUG) Logger.log(0, "max # of frames loaded, breaking");
					break;
				}
				if (!forceIgnoreNoAddressLoader && myAddressLoader == null)
					return false;
				try {
					AddressData newFrame = new AddressData(new URL(baseURL), frameURLs[i]);
					// Each frame is fetched synchronously on this thread by a fresh instance with
					// its own redirect count and the same byte cap; loadingFrame keeps it from
					// expanding framesets, and forced loading lets it run with no loader.
					DefaultActiveAddress daa = new DefaultActiveAddress(0, this.maxBytesToDownload);
					daa.setAddressData(newFrame);
					daa.loadingFrame = true;
					if (daa.loadMe(true)) {
						framesCount++;
						frames.add(newFrame);
					} else {
						if (Runtime.DEBUG) Logger.log(0, "************frame didn't load: " + newFrame.getAddress());
					}
				} catch (MalformedURLException e) {
					
				}
			}
			int size = frames.size();
			if (size > 0) {
				AddressData[] arr = (AddressData[])frames.toArray(new AddressData[size]);
				// Only frames that loaded are stored on the address data.
				myAddressData.setFrames(arr);
			}
		}
		return true;
	}
	
	
	/**
	 * Writes the output from this address's URL to the result given.
	 *
	 *@param result The stream to write the result to
	 */
	private final boolean urlLoader(ExposedByteArrayOutputStream result) {
		// Any exception while connecting or reading ends in false.
		try{
			//we might have a Service Address.
			boolean sService = myAddressData instanceof SearchService;
			
			URLConnContainer container;
			try{
				// Search services build their connection, including any POST body, from the
				// service object; plain addresses build it from their URL.
				if(sService){
					SearchService ss = (SearchService)myAddressData;
					container = new URLConnContainer(ss);
				}else{
					container = new URLConnContainer(myAddressData.getURLObj());
				}
			}catch(Exception e){
				if(Runtime.DEBUG) e.printStackTrace();
				return false;
			}
			
			URLConnection connection = container.getURLConnection();
			// Extra headers must be set before the request is sent, which happens at the latest
			// when the output stream or the response is first asked for below.
			if (secondaryRequestHeaders != null && secondaryRequestHeaders.length > 0) {
				for (int i = 0, size = secondaryRequestHeaders.length; i < size; i++)
					connection.setRequestProperty(secondaryRequestHeaders[i].getKey(), secondaryRequestHeaders[i].getValue());
			}
			String postData = container.getPOSTData();
			if (postData != null) {
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestProperty("CONTENT_LENGTH", Integer.toString(postData.length()));
				if (Runtime.DEBUG) Logger.log(0, "writing post params: " + postData);
				OutputStream	os = connection.getOutputStream();
				os.write(postData.getBytes());
				os.flush();
				os.close();
			}
			// Last-Modified time in milliseconds, or 0 when the server sends none.
			dateModified = connection.getLastModified();
			int len;
			byte[] buf = new byte[1024];
			
			HttpURLConnection huc = null;
			int responseCode;
			if (connection instanceof HttpURLConnection) {
				huc = (HttpURLConnection)connection;
				
				//check response code
				responseCode = huc.getResponseCode();
			} else {
				// Non-HTTP connections have no status code and are treated as 200.
				responseCode = HttpURLConnection.HTTP_OK;
			}
			String responseStr = Integer.toString(responseCode);
			// Any 4xx fails, 300 to 310 is passed back to loadMe as a redirect, and every other
			// code, 5xx included, has its body read.
			if (responseStr.startsWith("4")) {
				//client error, give up on this address
				if (huc != null)
					huc.disconnect();
				return false;
			} else if (responseCode >= 300 && responseCode <= 310) {
				//is a 3xx response code
				redirect3xxURL = connection.getHeaderField("Location");
				redirect3xxInProgress = true;
				// Returning false with the flag set makes loadMe follow Location instead of
				// treating the response as a failure.
				return false;
			} else {
				int myLen = connection.getContentLength();
				int count = 0;
				int sleepCount = 0;
				int sleepInterval = 25;
				// Starting points and search services are read without the byte cap.
				boolean limit = !(myAddressData.isStartingPoint() || sService);
				BufferedInputStream bin = new BufferedInputStream(connection.getInputStream(), 4096);
				while (true) {
					// When nothing is ready it sleeps 25 ms; idle time resets whenever bytes
					// arrive, and reading stops after 10000 ms of accumulated waiting, that is 400
					// empty polls.
					if (bin.available() > 0) {
						len = bin.read(buf, 0, 1024);
						if (len < 0)
							break;
						result.write(buf, 0, len);
						sleepCount = 0;
						count += len;
						// Stops once the declared Content-Length has been read or, when limited,
						// once the total passes the cap: with a cap of 50000, reading ends after
						// the chunk that brings the count above 50000, so up to 1024 bytes beyond
						// the cap are kept.
						if ((count == myLen && myLen > -1) || (count > this.maxBytesToDownload && limit))
							break;
					} else {
						sleepCount += sleepInterval;
						if (sleepCount < 10000) {
							try {
								Thread.sleep(sleepInterval);
							} catch (InterruptedException e) {
							}
						} else {
							break;
						}
					}
				}
				bin.close();
				if (huc != null)
					huc.disconnect();
				// Also true when reading ended on the idle timeout, so a partial body is kept.
				return true;
			}
		}
		catch(Exception e){
			if(Runtime.DEBUG) e.printStackTrace();
		}
		return false;
	}

	public final String toString(){
		return "DefaultActiveAddress for: "+getAddressData().getAddress();
	}
	
	private final void initFields(){
		loaded = loading = attempted = containsFrames = loadingFrame = false;
		redirectCount = 0;
		// Initial capacity is 10000 bytes.
		loadResult = new ExposedByteArrayOutputStream(10000);
		redirect3xxInProgress = false;
		redirect3xxURL = null;
		// run starts true so loadMe proceeds until halt is called.
		run = true;
	}
	
	public DefaultActiveAddress(long maxRunTime, int maxBytes) {
		// maxRunTime is handed to UnitOfWork; frame instances pass 0.
		super(maxRunTime);
		initFields();
		maxBytesToDownload = maxBytes;
	}
}
