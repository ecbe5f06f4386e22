package com.jallavan.gemini;

import com.jallavan.io.CommonOps;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMSource;
import org.xml.sax.InputSource;

/**
 * XMLIO is responsible for all input/output into and out of an XML format. The following
 * responsibilities are handled by this class:
 *	<p><ul>
 *  <li> Parsing of XML documents into Gemini objects (i.e. a Search XML document would be parsed and
 *  returned as a Search object).
 *  <li> Produce formatted output in a specified style.
 *  <li> Save transient Gemini objects.
 *  <li> All conversions between Gemini objects and XML Document objects.
 * </ul>
 */

public class XMLIO {
	private static final String XSL_DIRECTORY = "xsl";

	/**
	 * The namespace of Gemini XML elements.
	 */
    public static final Namespace GEMINI_NS = Namespace.getNamespace("GeminiC",
                                                                     "http://www.jallavan.com/products/Gemini/");
    
    /**
	 *  A constant identifier for a note
	 */ 
	public static final String NOTE_COMMENT = "<!--NOTE-->";
    
    /**
    *  A constant identifier for a search ID
    */
	public static final String SEARCH_ID = "SearchID";
    
    /**
     * Another constant identifier for the search ID
     */ 
    public static final String SEARCH_ID_ATR = "sid";
    
    /**
     * A preferred keywords identifier
     */ 
    public static final String PREFERED_KEYWORDS = "prefkw";
    
    /**
     * A primary keywords identifier
     */ 
    public static final String PRIMARY_KEYWORDS = "primKw";
    
    /**
     * A required primaries identifier
     */ 
    public static final String REQUIRE_PRIMARY = "reqPrim";
    
    /**
     * A user specified search service keywords identifier
     */ 
    public static final String USER_SPECIFIED_SSKEYWORDS = "issskw";
    
    /**
     * A crawl iterations identifier
     */ 
    public static final String CRAWL_ITERATIONS = "crawlIt";
    
    /**
     * Pages per crawl iteration identifier
     */ 
    public static final String PAGES_PER_CRAWL_ITERATION = "pgcrawlIt";
    
    /**
     * A request crawling identifier
     */ 
    public static final String REQUEST_CRAWLING = "reqCrawl";
    
    /**
     * A user seeds identifier
     */ 
    public static final String USER_PROVIDED_SEEDS = "provSeeds";
    
    /**
     * A required search services identifier
     */ 
	public static final String REQIERED_SEARCH_SERV = "reqSearServ";
    
    /**
     * A primary string identifier
     */ 
	public static final String PRIMARY_STRING = "prStr";
    
    /**
     * A preferred string identifier
     */ 
	public static final String PREFERED_STRING = "prfStr";
    
    /**
     * An 'other' keywords identifier
     */ 
	public static final String OTHER_KEYWORDS = "othkw";
    
    /**
     * A seed URL identifier
     */ 
	public static final String SEED_URL = "seedURL";
    
    /**
     * A search services identifier
     */ 
	public static final String SEARCH_SERV = "searServ";
    
    /**
     * A search services keywords identifier
     */ 
    public static final String SEARCH_SERV_KEYWORDS = "sskw";
    
    /**
     * A weak search service keywords identifier
     */ 
    public static final String WEAK_SEARCH_SERV_KEYWORDS = "weakSSkw";
    
    /**
     * A content type identifier
     */ 
	public static final String CONTENT_TYPE = "cType";
    
    /**
     * A user identifier
     */ 
	public static final String USER_ID = "uid";
    
    /**
     * A notes identifier
     */
	public static final String NOTES = "notes";
    
    /**
     * A name identifier
     */ 
	public static final String NAME = "name";
    
    /**
     * A results count identifier
     */ 
	public static final String RESULTS_COUNT = "resCount";
    
    /**
     * An iteration identifier
     */
	public static final String ITERATION = "iter";
    
    /**
     * A result root identifier
     */ 
	public static final String RESULT_ROOT = "ResultRoot";
    
    /**
     * An address identifier
     */ 
	public static final String ADDRESS = "Address";
    
    /**
     * A rating identifier
     */ 
	public static final String RATING = "Resultrating";
    
    /**
     * a display to user identifier
     */ 
    public static final String DISPLAY_TO_USER = "disp";
    
    /**
     * A color identifier
     */ 
	public static final String COLOR = "Resultcolor";
    
    /**
     * A date modified identifier
     */ 
	public static final String DATE_MODIFIED = "dateMod";
    
    /**
     * The date modified string
     */ 
	public static final String DATE_MODIFIED_STR = "dateModS";
    
    /**
     * A root address identifier
     */  
	public static final String ROOT_ADDRESS = "ResultrootAddress";
    
    /**
     * A title identifier
     */
	public static final String TITLE = "Resulttitle";
    
    /**
     * A summary identifier
     */ 
	public static final String SUMMARY = "Resultsummary";
    
    /**
     * A cull source identifier
     */ 
	public static final String CULL_SOURCE = "ResultcullSource";
    
    /**
     * A culled from search service identifier
     */ 
    public static final String CULLED_FROM_SS = "cfrss";
    
    /**
     * A contains preferred keywords identifier
     */ 
	public static final String CONTAINS_PREF_KEYS = "cpfk";
    
    /**
     * A contains primary keywords identifier
     */ 
	public static final String CONTAINS_PRIM_KEYS = "cpmk";
    
    /**
     * A result length identifier
     */ 
	public static final String RESULT_LENGTH = "rlength";
    
    /**
     * A result iteration found at identifier
     */ 
	public static final String RESULT_ITER_FOUND_AT = "ritfat";
    
    /**
     * A result content type identifier
     */ 
    public static final String RESULT_CONTENT_TYPE = "rcontType";
    
    /**
     * Static default Marketing Header for display
     */
    public static final String MARKETING_HEADER = "<!--MARKETING_HEADER-->";
    
    /**
     * Static object for the default XSL File for displaying results
     */
    public static final XSLFile DEFAULT_DISPLAY_XSL = new XSLFile(XSL_DIRECTORY + "/defaultHTML.xsl");

    /**
     * Static object for the plain text receipt XSL File
     */
    public static final XSLFile PLAIN_TEXT_EMAIL_XSL = new XSLFile(XSL_DIRECTORY + "/plainText.xsl");

    // Static variables used for reading and writing content type and search service XML

    /**
     * A content category identifier
     */ 
	public static final String CONTENT_CATEGORY = "category";
    
    /**
     * A content root element identifier
     */ 
	public static final String CONTENT_ROOT_ELT = "NTCType";
    
    /**
     * A content name element identifier
     */ 
	public static final String CONTENT_NAME_ELT = "contentName";
    
    /**
     * A content extension element identifier
     */
	public static final String CONTENT_EXT_ELT = "contentExt";
    
    /**
     * A content type description identifier
     */
	public static final String CONTENT_TYPE_DESC = "desc";
    
    /**
     * An extension attribute identifier
     */
	public static final String EXT_ATTR_KEY = "ext";
    
    /**
     * A name attribute identifier
     */
	public static final String NAME_ATTR_KEY = "name";

    /**
     * A service root element identifier
     */
    private static final String SERVICE_ROOT_ELT = "SService";
    
    /**
     * A service name identifier
     */
    private static final String SERVICE_NAME_ELT = "svcName";
    
    /**
     * A service type identifier
     */
    private static final String SERVICE_TYPE_ELT = "svcType";
    
    /**
     * A service category identifier
     */
    private static final String SERVICE_CATEGORY = "svcCate";
    
    /**
     * A service description identifier
     */
    private static final String SERVICE_DESCRIPTION = "svcDesc";
    
    /**
     * A service date modified identifier
     */
    private static final String SERVICE_DATE_MOD = "svcDmod";
    
    /**
     * A service URL identifier
     */
    private static final String SERVICE_URL = "svcURL";
    
    /**
     * A service keyword key identifier
     */ 
    private static final String SERVICE_KEYWORD_KEY = "svcKeyKey";
    
    /**
     * A service link destination identifier
     */
    private static final String SERVICE_LINKS_OUTSIDE = "svcLinksOut";
    
    /**
     * A search service query operator identifier
     */
    private static final String QUERY_OPERATORS = "ssQueryOp";
    
    /**
     * A search service query operand identifier
     */
    private static final String QUERY_OPERAND = "QRY_OPRND";
    
    /**
     * A search service query operator string identifier
     */
    private static final String QUERY_OP_STRING = "QRY_OP_STR";
    
    /**
     * A search service query operator supported identifier
     */
    private static final String QUERY_OP_SUPPORTED = "QRY_OP_SUPP";
    private static final String SERVICE_GUARANTEED_TERMS = "svcGuarTerms";
    private static final String SERVICE_REQ_AUTH = "svcReqAuth";
    private static final String SERVICE_AUTH_STRING = "aString";

    /**
     * A service parameters identifier
     */ 
    private static final String SERVICE_PARAMS_ROOT = "svcParams";
    
    /**
     * A search service parameters pair identifier
     */ 
    private static final String SERVICE_PARAM_PAIR = "svcParamPair";

    /**
	 * A search service parameter key identifier
	 */ 
    private static final String SERVICE_PARAM_KEY = "svcParamKey";
    
    /**
     * A search service parameter value identifier
     */ 
    private static final String SERVICE_PARAM_VALUE = "svcParamVal";

    /**
     * A search service link cue identifier 
     */ 
    private static final String SERVICE_LINK_CUES = "linkCues";
    
    /**
     * A link cue identifier 
     */ 
    private static final String SERVICE_LINK_CUE = "cue";

    /**
     * A static GET identifier
     */
    public static final String GET = "GET";
    
    /**
     * A static POST identifier
     */
    public static final String POST = "POST";


	/**
	 * Creates an element in the Gemini namespace.
	 * @param name the name of the element, unqualified
	 */
	public static Element createElement (String name) {
		return new Element (name, XMLIO.GEMINI_NS);
	}

    /*
     *   UTILITY METHODS FOR CREATING THE XML DOCUMENT  
     */

    /**
     * Create an XML representation of a Search object
     * @param s the Search to pulp down to XML
     */
    public static Document createXMLDocument(Search s) {

        Query quer = s.getQuery();

        boolean reqPrim = quer.didUserRequirePrimaries();
        boolean userSpecifiedSSKeywords = quer.didUserSpecifySSKeywords();        
        int crawlIt = quer.getCrawlIterations();
        int pagesPerCrawlIteration = quer.getPagesPerCrawlIteration();
        boolean reqCrawl = quer.didUserRequireCrawling();
        boolean provSeeds = quer.didUserProvideSeeds();
        boolean reqSearServ = quer.didUserReqSearchServices();

        String primaryString = quer.getPrimaryString();
        String preferredString = quer.getPreferredString();
        String otherKeywords = quer.getOtherString();
        
        List seedURL = quer.getUserSeedURLs();
        List searServ = quer.getSearchServicesArray();
        List contType = quer.getContentTypesArray();
        
        // Search documents use unqualified element names, unlike the content-type and service
        // documents, which use GEMINI_NS through createElement.
        Element sid = new Element (SEARCH_ID);

        sid.setAttribute(SEARCH_ID_ATR, s.getSearchID());

        // The child order written here is free for readers, since getChildText looks elements up
        // by name, but the stylesheets may depend on it.
        Element kid = new Element(REQUIRE_PRIMARY).setText(new Boolean(reqPrim).toString());        
        sid.addContent(kid);
        kid = new Element(USER_SPECIFIED_SSKEYWORDS).setText(new Boolean(userSpecifiedSSKeywords).toString());
        sid.addContent(kid);
        kid = new Element(CRAWL_ITERATIONS).setText(new Integer(crawlIt).toString());
        sid.addContent(kid);
        kid = new Element(PAGES_PER_CRAWL_ITERATION).setText(new Integer(pagesPerCrawlIteration).toString());
        sid.addContent(kid);
        kid = new Element(REQUEST_CRAWLING).setText(new Boolean(reqCrawl).toString());
        sid.addContent(kid);
        kid = new Element(USER_PROVIDED_SEEDS).setText(new Boolean(provSeeds).toString());
        sid.addContent(kid);
        kid = new Element(REQIERED_SEARCH_SERV).setText(new Boolean(reqSearServ).toString());
        sid.addContent(kid);

        kid = new Element(PRIMARY_STRING).setText(primaryString);
        sid.addContent(kid);
        kid = new Element(PREFERED_STRING).setText(preferredString);
        sid.addContent(kid);
        kid = new Element(OTHER_KEYWORDS).setText(otherKeywords);
        sid.addContent(kid);
         
        for (Iterator iterateItems = seedURL.iterator(); iterateItems.hasNext();) {
            kid = new Element(SEED_URL);
            sid.addContent(kid);
            kid.setText(iterateItems.next().toString());
        }
        for (Iterator iterateItems = searServ.iterator(); iterateItems.hasNext();) {
            kid = new Element(SEARCH_SERV);
            sid.addContent(kid);
            kid.setText(((SearchServiceSpec) iterateItems.next()).getName());
        }
        for (Iterator iterateItems = contType.iterator(); iterateItems.hasNext();) {
            kid = new Element(CONTENT_TYPE);
            sid.addContent(kid);
            kid.setText(((ContentTypeSpec) iterateItems.next()).getName());
        }
        kid = new Element(USER_ID).setText(s.getUserID());
        sid.addContent(kid);
        kid = new Element(NOTES).setText(s.getNotes());
        sid.addContent(kid);
        kid = new Element(NAME).setText(s.getName());
        sid.addContent(kid);

        // Add the results count and results
        List results = s.getResults();
        sid.addContent(new Element(RESULTS_COUNT).setText(Integer.toString(results.size())));
        
        // This highlight mask is all false and has one slot per result. createXMLResultsElement
        // never reads it.
        sid.addContent(createXMLResultsElement(results, new boolean[s.getResults().size()]));
        
        return new Document(sid);

    }
    
    public static void cacheResultDisplayElts(List results) {
    	// The generated element is discarded, so any effect here comes only from the getters
    	// called on each AddressData.
    	createXMLResultsElement(results, new boolean[results.size()]);
    }

    /**
     * Create an XML representation of a collection of results. This xml format determines
     * the format we will use in the flat-file representation as well as other information,
     * so if we change it here it may break other parts of the code
     * @param results the List of AddressData objects
     * @param highlightMask A boolean[] specifying which results are to be highlighted. [i] is set to true if the AddressData of
     * the ith element in results should be highlighted.
     */
	private static final Element createXMLResultsElement (List results, boolean[] highlightMask) {
		Element resultRoot = new Element(RESULT_ROOT);
        int i = 0;
        
        for (Iterator iter = results.iterator(); iter.hasNext();) {
        	AddressData adr = (AddressData) iter.next();
            String rootAddress = adr.getAddress();
            int rating = adr.getRating();
            String cullSource = adr.getCullSource();
            boolean culledFromSS = adr.getCulledFromSS();
            boolean containsPreferredKeys = adr.containsPreferredTerms();
            boolean containsPrimaryKeys = adr.containsPrimaryTerms();
            String title = adr.getTitle();
            String summary = adr.getSummary();
            int length = adr.getContentLength();

            List contType = adr.getContentTypeList();
            int iterfoundat = adr.getIterationFoundAt();

            Element ad = new Element (ADDRESS);
            Element kid = new Element (RATING).setText(new Integer(rating).toString());
            ad.addContent (kid);
            
            kid = new Element (ROOT_ADDRESS).setText (rootAddress);
            ad.addContent (kid);
            
            kid = new Element (TITLE).setText (title);
            ad.addContent (kid);
            
            kid = new Element (SUMMARY);
            
            Element htmlElt;
            try {
				htmlElt = constructSummaryElement(summary);
			    kid.addContent(htmlElt);
            } catch (JDOMException e) {
                // In case the HTML of the result contains markup which is not valid XML
	            if(com.jallavan.Runtime.DEBUG){Logger.log(3, "Html of result was not valid xml");
	            e.printStackTrace();}
                // Fallback: the raw summary is stored as escaped text inside an htmlMarkup
                // element, so setResultsFromHTML finds the same child name in both cases.
                htmlElt = new Element("htmlMarkup");
                htmlElt.setText(summary);
                kid.addContent(htmlElt);
            }
            ad.addContent(kid);
            
            long dateModified = adr.getDateModified();
            // The raw millisecond value is kept alongside the formatted string, because
            // setResultsFromHTML parses DATE_MODIFIED back with Long.parseLong.
            kid = new Element(DATE_MODIFIED).setText(Long.toString(dateModified));
            ad.addContent(kid);
            String strDate;
            // -1 means the modified date is unknown; every other value is formatted as a date in
            // the default locale.
            if (dateModified != -1)
            	strDate = DateFormat.getDateInstance().format(new Date(dateModified));
            else
            	strDate = "Not available...";
            kid = new Element(DATE_MODIFIED_STR).setText(strDate);
            ad.addContent(kid);
            
            kid = new Element (CULL_SOURCE).setText (cullSource);
            ad.addContent (kid);

            kid = new Element(CULLED_FROM_SS).setText(new Boolean(culledFromSS).toString());
            ad.addContent(kid);
            kid = new Element (CONTAINS_PREF_KEYS).setText (new Boolean(containsPreferredKeys).toString());
            ad.addContent (kid);
            kid = new Element (CONTAINS_PRIM_KEYS).setText (new Boolean(containsPrimaryKeys).toString());            ad.addContent (kid);
            
            Element disp = new Element(DISPLAY_TO_USER).setText (new Boolean(adr.displayToUser()).toString());
            ad.addContent(disp);
            kid = new Element (RESULT_LENGTH).setText (new Integer(length).toString());
            ad.addContent (kid);
            kid = new Element(RESULT_ITER_FOUND_AT).setText(new Integer(iterfoundat).toString());
            ad.addContent(kid);
            for (Iterator itercont = contType.iterator(); itercont.hasNext(); ) {
                kid = new Element(RESULT_CONTENT_TYPE);
                ad.addContent(kid);
                kid.setText(((ContentTypeSpec)itercont.next()).getName());
            }
            resultRoot.addContent (ad);
        }
		return resultRoot;
	}
		
    /**
     * Transform the List of results according to the default stylesheet (defaultHTML.xsl).
     * @param results The List of results to be transformed.  
     * @return The transformed results into HTML
     * @throws IllegalArgumentException
     */
    public static String transformResults(List results) throws IllegalArgumentException {
    	
		return transformResults(results, DEFAULT_DISPLAY_XSL);
    }
    
	/**
	 * Transform the List of results according to the given XSL file, which is loaded as a
	 * resource from the xsl directory by its file name.
	 */
    public static String transformResults(List results, XSLFile stylesheet) throws IllegalArgumentException {
		return transformResults(results, new boolean[results.size()], stylesheet);
	}
    
	/**
	 * Transform the List of results according to the given XSL file, which is loaded as a
	 * resource from the xsl directory by its file name.
	 */
	public static String transformResults(List results, boolean[] highlightMask, XSLFile stylesheet) throws IllegalArgumentException {
		try {
			String s;
			// The stylesheet is read as a classpath resource relative to this class's package,
			// using only the file name of the XSLFile; the directory part of its path is ignored
			// and "xsl/" is prefixed again here.
			s = new String(CommonOps.readStream(XMLIO.class.getResourceAsStream("xsl/" + stylesheet.getName())));
			return transformResults(results, highlightMask, s);
		} catch (IOException e) {
            if(com.jallavan.Runtime.DEBUG){e.printStackTrace();}
            throw new IllegalArgumentException ("Unreadable stylesheet provided");
		}
	}

    /**
     * Transform the List of results according to the XSL contained in the supplied
     * stylesheet.
     * @param results The List of results to be transformed.
     * @param highlightMask A boolean[] specifying which results are to be highlighted. [i] is set to true if the AddressData of
     * the ith element in results should be highlighted.
     * @param stylesheet the XSL source used to transform the XML to HTML
     * @return the result of transforming the given XML to HTML
     * @throws IllegalArgumentException
     */
    public static String transformResults(List results, boolean[] highlightMask, String stylesheet) throws IllegalArgumentException {
        if (results == null) {
            throw new IllegalArgumentException ("Cannot process null List of results.");
        }
		
		if (highlightMask == null) {
			throw new IllegalArgumentException ("Cannot process null array of highlight mask booleans.");
		}
		
		if (highlightMask.length != results.size()) {
			throw new IllegalArgumentException ("The size of the results and the associated highlight mask must be equal.");
		}

        // build the element holding all the results
        Element resultsElt = createXMLResultsElement(results, highlightMask);
		
        // createXMLResultsElement always returns a new element, so this branch is not reached.
        if (resultsElt == null) {
            return null;
        }

        // The results are wrapped in a SEARCH_ID root so the stylesheet sees the same path as in a
        // full search document built by createXMLDocument.
        Element root = new Element (SEARCH_ID);
        root.addContent (resultsElt);
        Document resultsDoc = new Document (root);

		return transformResults(resultsDoc, stylesheet);
	}
	
	/**
	 * A non-validating builder. External entity resolution is turned off for both general and
	 * parameter entities, and for the external DTD. SAXBuilder sets the general entities feature
	 * from setExpandEntities.
	 */
	public static SAXBuilder createSAXBuilder() {
		SAXBuilder builder = new SAXBuilder(false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setExpandEntities(false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	public static Document stringToXML(String xmlData) {
		// Convert the string into a Document...
		if (xmlData == null) {
			return null;
		}
		try {
			SAXBuilder builder = createSAXBuilder();
			StringReader is = new StringReader(xmlData);
			return builder.build(new InputSource(is));
		} catch (JDOMException e) {
            if(com.jallavan.Runtime.DEBUG){e.printStackTrace();}
			// Parse failures are reported as null rather than as an exception, and callers check
			// for null.
			return null;
		}
	}
	
	public static SearchInfo getSearchInfoFromXML(String xml) {
		
		SearchInfo info = new SearchInfo();
		// Null input gives an empty SearchInfo, but unparseable XML gives null; callers have to
		// handle both cases.
		if (xml == null) {
			return info;
		}
		
		Document doc = stringToXML(xml);
		
		if (doc == null) {
			return null;
		}
		
		Element rootElt = doc.getRootElement();
		info.setName(rootElt.getChildText(XMLIO.NAME));
		info.setResultsCount(rootElt.getChildText(XMLIO.RESULTS_COUNT));
		info.setNotes(rootElt.getChildText(XMLIO.NOTES));

		StringBuffer sTerms = new StringBuffer();
		// A missing child makes getChildText return null, which StringBuffer appends as the text
		// "null".
		sTerms.append(rootElt.getChildText (XMLIO.PRIMARY_STRING));
		sTerms.append(" ");
		sTerms.append(rootElt.getChildText (XMLIO.PREFERED_STRING));
		sTerms.append(" ");
		sTerms.append(rootElt.getChildText (XMLIO.OTHER_KEYWORDS));
		info.setSearchTerms(sTerms.toString());
		
		return info;
	}
	
	
    /**
     * Create a Search object from a previously saved XML document
     * @param str the XML document describing the Search
     */

    public static Search createSearchFromXML(String str) {

        Document doc = stringToXML(str);
		if (doc == null) {
			return null;
		}

        Element rootElt = doc.getRootElement();

        List child = rootElt.getChildren(PREFERED_KEYWORDS);
        // child now holds all the children elements with the preferred keywords label
        Query query = new Query();
        Element elt;
        ListIterator iter;
        ArrayList al = new ArrayList();

        // new Boolean(String) is true only for "true" in any letter case; a missing element gives
        // false.
        query.setDidUserRequirePrimaries(new Boolean(rootElt.getChildText(REQUIRE_PRIMARY)));
        query.setDidUserSpecifySSKeywords(new Boolean(rootElt.getChildText(USER_SPECIFIED_SSKEYWORDS)));
        // A missing or non-numeric CRAWL_ITERATIONS or PAGES_PER_CRAWL_ITERATION throws
        // NumberFormatException, and that is not caught here.
        query.setCrawlIterations(Integer.parseInt(rootElt.getChildText(CRAWL_ITERATIONS)));
        query.setPagesPerCrawlIteration(Integer.parseInt(rootElt.getChildText(PAGES_PER_CRAWL_ITERATION)));
        query.setDidUserRequireCrawling(new Boolean(rootElt.getChildText(REQUEST_CRAWLING)));
        query.setDidUserProvideSeeds(new Boolean(rootElt.getChildText(USER_PROVIDED_SEEDS)));
        query.setDidUserReqSearchServices(new Boolean(rootElt.getChildText(REQIERED_SEARCH_SERV)));

        // Now, set the string values via simple text.
        query.setPrimaryString(rootElt.getChildText(PRIMARY_STRING));
        query.setPreferredString(rootElt.getChildText(PREFERED_STRING));
        query.setOtherString(rootElt.getChildText(OTHER_KEYWORDS));        

        child = rootElt.getChildren(SEED_URL);
        iter = child.listIterator();
        while (iter.hasNext()) {
            elt = (Element) iter.next();
            al.add(elt.getText());
        }
        // The same list al is cleared and reused after each setter call. Unless the setters copy
        // their argument, every query field ends up sharing one list whose final state is empty.
        query.setUserSeedURLs(al);
        al.clear();

        child = rootElt.getChildren(SEARCH_SERV);
        iter = child.listIterator(); 
        while (iter.hasNext()) {
            elt = (Element) iter.next();
            al.add(new SearchServiceSpec(elt.getText()));
        }
        query.setSearchServicesArray(al);
        al.clear();        
        
        child = rootElt.getChildren (CONTENT_TYPE);
        iter = child.listIterator();
        while (iter.hasNext()) {
            elt = (Element) iter.next();
            al.add(new ContentTypeSpec (elt.getText()));
        }
        query.setContentTypesArray(al);


		Search search = Search.createBarrenSearch();
		search.setQuery(query);		// Set the query properties
		al.clear();

        search.setNotes(rootElt.getChildText(NOTES));
        search.setName(rootElt.getChildText(NAME));

		setResultsFromHTML(doc, search);

		return search;
    }
	        
	/**
	 * Accepts a jdom Document and adds the results contained therein to the Search object
	 * @param doc A jdom Document containing the XML details of the search results.
	 * @param search A Search object to which the results will be added. 
	 * @throws IllegalArgumentException
	 */
	public static void setResultsFromHTML(Document doc, Search search) throws IllegalArgumentException {
		if (doc == null || search == null) {
			throw new IllegalArgumentException("Cannot process null XML document or Search object");
		}

		Element rootElt = doc.getRootElement();
		Element resultRoot = rootElt.getChild (XMLIO.RESULT_ROOT);
		// A document without a RESULT_ROOT child makes resultRoot null, and this line then throws
		// NullPointerException.
		List adrElt = resultRoot.getChildren (XMLIO.ADDRESS);
		ListIterator iter = adrElt.listIterator();
		LinkedList potentialResults = new LinkedList();

        while (iter.hasNext()) {

            Element elt = (Element) iter.next();
            try {
            	// Each address is built inside its own try block, so an address that throws
            	// MalformedURLException or IOException is dropped and the remaining ones are still
            	// read.
            	AddressData adr = new AddressData(elt.getChildText(XMLIO.ROOT_ADDRESS));
				adr.setRating(Integer.parseInt(elt.getChildText(XMLIO.RATING)));
				adr.setDateModified(Long.parseLong(elt.getChildText(XMLIO.DATE_MODIFIED)));
				adr.setCullSource(elt.getChildText(XMLIO.CULL_SOURCE));
				adr.setCulledFromSS(Boolean.valueOf(elt.getChildText(XMLIO.CULLED_FROM_SS)));
				adr.setContainsPreferredKeywords(Boolean.valueOf(elt.getChildText(XMLIO.CONTAINS_PREF_KEYS)));
				adr.setContainsPrimaryKeywords(Boolean.valueOf(elt.getChildText(XMLIO.CONTAINS_PRIM_KEYS)));
				String disp = elt.getChildText(DISPLAY_TO_USER);
				// DISPLAY_TO_USER may be absent, and in that case the AddressData keeps its
				// default setting.
				if (disp != null)
					adr.setDisplayToUser(Boolean.valueOf(disp));
				adr.setContentLength(Integer.parseInt(elt.getChildText(XMLIO.RESULT_LENGTH)));
				adr.setTitle(elt.getChildText(XMLIO.TITLE));

                XMLOutputter outputter = new XMLOutputter ();
                StringWriter sw = new StringWriter();
                Element htmlsum = elt.getChild(XMLIO.SUMMARY);
                // Only the content of htmlMarkup is serialized back into the summary; an element
                // parsed as HTML and a text fallback both round-trip through this path.
                Element childhtmlsum = htmlsum.getChild("htmlMarkup");
                if (childhtmlsum != null) {
                    outputter.outputElementContent(childhtmlsum, sw);
                    adr.setSummary(sw.toString());
                }
                adr.setIterationFoundAt(Integer.parseInt(elt.getChildText(XMLIO.RESULT_ITER_FOUND_AT)));
                List contTypeElt = elt.getChildren(XMLIO.RESULT_CONTENT_TYPE);
                ListIterator contiter = contTypeElt.listIterator();
                while (contiter.hasNext()) {
                    Element contelt = (Element) contiter.next();
                    adr.addContentType(new ContentTypeSpec(contelt.getText()));
                }
                potentialResults.add(adr);

            } catch (MalformedURLException mfe) {
            } catch (IOException ioe) {}
        }

        // Set the results array on the search
        search.addResults(potentialResults);
	}

	private static final String transformResults (Document myDocument, String stylesheet) {

        if(com.jallavan.Runtime.DEBUG){Logger.log(0,"starting transformation " + System.currentTimeMillis());}
        try {
            StringWriter sw = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(stylesheet)));
            transformer.transform(new JDOMSource(myDocument), new StreamResult(sw));
            if(com.jallavan.Runtime.DEBUG){Logger.log(0,"finished transformation "+ System.currentTimeMillis());}
           return sw.toString();
        } catch (TransformerException e) {
        	if(com.jallavan.Runtime.DEBUG) Logger.log(3, e.toString());
        }
        // A transformer failure gives null, not an exception, so callers of the public
        // transformResults overloads may receive null.
        return null; 
		
	}
	
    /**
     * Wraps the given HTML in an htmlMarkup element and parses it
     * @param html the HTML representation of the string
     * @return the detached htmlMarkup Element containing the parsed HTML
     * @throws JDOMException if there is something wrong in the html string - probably mal-formed markup
     */
	protected static Element constructSummaryElement(String html) throws JDOMException {
		SAXBuilder builder = new SAXBuilder(false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The summary is wrapped in a single root so that a fragment with several top-level nodes,
        // or with plain text, still parses. Anything that is not well-formed XML throws
        // JDOMException.
        String shtml = "<htmlMarkup>" + html + "</htmlMarkup>";
		Document doc = builder.build(new StringReader(shtml));
        Element result = doc.getRootElement();
        // The element is detached from its temporary Document so it can be added under another
        // parent; JDOM does not allow an element to have two parents.
        result.detach();
        return result;
    }

	/**
	 * Creates a content type spec from a given XML hierarchy. This allows users to use XML files to
	 * store their content descriptions.<br>
	 * <br>
	 * The following is an example XML file for a HTML file:<br>
	 * <br>
	 * <code><br>
     * 	&lt;?xml version="1.0" encoding="UTF-8"?&gt;<br>
     * <br>
     * &lt;NTCType&gt;<br>
     * &lt;contentName name="HTML"/&gt;<br>	
     * &lt;category&gt;document&lt;/category&gt;&lt;br&gt;
     * &lt;desc&gt;Shows a page of text and links&lt;/desc&gt;<br>
     * &lt;contentExt ext="htm"/&gt;<br>
     * &lt;contentExt ext="html"/&gt;<br>
     * &lt;contentExt ext="shtml"/&gt;<br>
     * &lt;contentExt ext="shtm"/&gt;<br>
     * &lt;/NTCType&gt;<br>
     * </code><br>
     * <br>
     * This provides an example, and those wishing to add support for MS Excel content would need only to<br>
     * create a an equivelant XML file (substituting the correct parameters for their own content) and <br>
     * pass it into this method.<br>
     * @param content - the XML representation for the content description
	 * @return the corresponding ContentTypeSpec object
	 * @throws IllegalArgumentException - if XML is malformed or incomplete
	 */
	public static ContentTypeSpec contentTypeFactory(String content) throws IllegalArgumentException {
		Document doc = stringToXML(content);
		
		if ( doc == null ) {
			throw new IllegalArgumentException("Couldn't build JDOM Document from provided ContentBearingFile");
		}
		
		Element rootElt = doc.getRootElement();
		// Children are looked up in the root's own namespace, so both namespaced files and files
		// without a namespace are read. A missing contentName element throws NullPointerException.
		Namespace ns = rootElt.getNamespace();
		Element child = rootElt.getChild(CONTENT_NAME_ELT, ns);
		String name = child.getAttributeValue(NAME_ATTR_KEY);
		
		List ch = rootElt.getChildren(CONTENT_EXT_ELT, ns);
		ArrayList al = new ArrayList();
		ListIterator iter = ch.listIterator();
		while ( iter.hasNext() ) {
			child = (Element) iter.next();
			al.add(child.getAttributeValue(EXT_ATTR_KEY));
		}
		ContentTypeSpec cts = new ContentTypeSpec(name, al);
		cts.setCategory(rootElt.getChildText(CONTENT_CATEGORY, ns));
		cts.setDescription(rootElt.getChildText(CONTENT_TYPE_DESC, ns));
		
		return cts;
	}

	/**
	 * Creates an XML file containing the description file for the given ContentTypeSpec. This is the reverse
	 * to the method above.
	 * @param cts the ContentTypeSpec to describe
	 * @return the Document describing the ContentTypeSpec
	 */
	public static Document contentTypeSpecToXML(ContentTypeSpec cts) throws IllegalArgumentException {
		if (cts == null) {
			throw new IllegalArgumentException("Cannot create Document for null ContentTypeSpec.");
		}
		
		Element root = createElement(CONTENT_ROOT_ELT);
		List rootChildren = new LinkedList();
		Element child;
		
		child = createElement(CONTENT_NAME_ELT);
		child.setAttribute(NAME_ATTR_KEY, cts.getName());
		rootChildren.add(child);
		
		child = createElement(CONTENT_CATEGORY);
		child.setText(cts.getCategory());
		rootChildren.add(child);
		
		child = createElement(CONTENT_TYPE_DESC);
		child.setText(cts.getDescription());
		rootChildren.add(child);

		// The extension list is fetched again on every iteration; its size is read once at the
		// start.
		for (int i = 0, size = cts.getExtensions().size(); i < size; i++) {
			child = createElement(CONTENT_EXT_ELT);
			child.setAttribute(EXT_ATTR_KEY, (String)cts.getExtensions().get(i));
			rootChildren.add(child);
		}
		
		root.setChildren(rootChildren);
		
		return new Document(root);
	}
	
	/**
	 * Creates a SearchServiceSpec object from a jdom document contained in String input.
	 * @param content the XML describing the search service
	 * @return the corresponding SearchServiceSpec
	 */
	public static SearchServiceSpec createSearchServiceSpec(String content) {
		
		Document d = stringToXML(content);

		// First, check whether the searchServiceSpec document is well formed
		if ( d == null ) {
			throw new IllegalArgumentException("Couldn't build JDOM Document from provided ContentBearingFile");
		}
		
		Element root = d.getRootElement();
		
		SearchServiceSpec sSpec = new SearchServiceSpec(root.getChildText(SERVICE_NAME_ELT, GEMINI_NS));
		sSpec.setType(root.getChildText(SERVICE_TYPE_ELT, GEMINI_NS));
		sSpec.setCategory(root.getChildText(SERVICE_CATEGORY, GEMINI_NS));
		sSpec.setURL(root.getChildText(SERVICE_URL, GEMINI_NS));
		sSpec.setKeywordKey(root.getChildText(SERVICE_KEYWORD_KEY, GEMINI_NS));
		sSpec.setLinksOutside(Boolean.valueOf(root.getChildText(SERVICE_LINKS_OUTSIDE, GEMINI_NS)));
		sSpec.setDescription(root.getChildText(SERVICE_DESCRIPTION, GEMINI_NS));
		// Add the link cues to the search spec
		Element etmp = root.getChild(SERVICE_LINK_CUES, GEMINI_NS);
		// Older files have no link-cue block, and in that case no cues are added.
		if (etmp!=null) {		// This is a newer format XML file, which has a link cue value
			List l = etmp.getChildren();
			for (Iterator iter = l.iterator(); iter.hasNext(); ) {
				sSpec.addLinkCue(((Element) iter.next()).getText());
			}
		}
			
		String dm = root.getChildText(SERVICE_DATE_MOD, GEMINI_NS);
            	
        try {
			sSpec.setDateModified(Long.parseLong(dm));
		} catch (NumberFormatException e) {
			sSpec.setDateModified(0L);
            if(com.jallavan.Runtime.DEBUG){
		        Logger.log(3, "Search service XML document has bogus date modified value");
		        e.printStackTrace();
            }
		}
		
		ArrayList al = new ArrayList();
		List qops = root.getChildren(QUERY_OPERATORS, GEMINI_NS);
		for ( Iterator iter = qops.iterator(); iter.hasNext(); ) {
          	Element elt = (Element) iter.next();
          	String operand = elt.getChildText(QUERY_OPERAND, GEMINI_NS);
          	String opStr = elt.getChildText(QUERY_OP_STRING, GEMINI_NS);
          	Object rOperand;
          	boolean supported = Boolean.valueOf(elt.getChildText(QUERY_OP_SUPPORTED, GEMINI_NS)).booleanValue();

          	// A missing operand element makes operand null and throws NullPointerException here.
          	if (operand.equals("AND")) {
          		rOperand = SSQueryOperator.AND;
          	} else if (operand.equals("OR")) {
          		rOperand = SSQueryOperator.OR;
          	} else if (operand.equals("NOT")) {
          		rOperand = SSQueryOperator.NOT;
          	} else if (operand.equals("XOR")) {
          		rOperand = SSQueryOperator.XOR;
          	} else if (operand.equals("NEAR")) {
          		rOperand = SSQueryOperator.NEAR;
          	} else {
          		//must be the quote operator
          		rOperand = SSQueryOperator.QUOTE;
          	}
          
          	try {
          		al.add(SSQueryOperator.createQueryOperator(rOperand, opStr, supported));
          	} catch (IllegalArgumentException e) {
          		// Operators that cannot be created are skipped
          		if(com.jallavan.Runtime.DEBUG){e.printStackTrace();}
          	}
		}
		sSpec.setQueryOperators(al);
		sSpec.setGuaranteedKeywords(root.getChildText(SERVICE_GUARANTEED_TERMS, GEMINI_NS));
		
		// The auth string is read only when the request-auth flag is "true"; otherwise
		// authentication parameters are left unchanged.
		if (Boolean.valueOf(root.getChildText(SERVICE_REQ_AUTH, GEMINI_NS)).booleanValue()) {
			String authString = root.getChildText(SERVICE_AUTH_STRING, GEMINI_NS);
			sSpec.setAuthenticationParams(true, authString);
		}
		
		SearchServiceSpec.SSParameterHash ht = new SearchServiceSpec.SSParameterHash();
		Element paramRoot = root.getChild(SERVICE_PARAMS_ROOT, GEMINI_NS);		
		// A service with no parameter block, or with an empty one, is rejected.
		// createSearchServiceSpecDocument always writes the block, but it writes it empty when the
		// hashtable is empty, so such a document cannot be read back.
		if (paramRoot == null) {
			throw new IllegalArgumentException("No query parameters defined in provided ContentBearingFile's XML");
		}
		List pairs = paramRoot.getChildren();
		
		if ( pairs.size() == 0 ) {
			throw new IllegalArgumentException("No query parameters defined in provided ContentBearingFile's XML");
		}
		
		for ( Iterator iter = pairs.iterator(); iter.hasNext(); ) {
			Element pair = (Element) iter.next();
			String key = pair.getChildText(SERVICE_PARAM_KEY, GEMINI_NS);
			String value = pair.getChildText(SERVICE_PARAM_VALUE, GEMINI_NS);
			// Repeated keys are collected into one String[] per key, and each newer value goes in
			// at the end. For pairs k=a, k=b, k=c the stored array is {a, b, c}, the document's
			// order.
			Object o = ht.get(key);
			String[] values;
			if ( o != null ) {
				String[] p = (String[])o;
                values = new String[p.length + 1];
                // The existing values keep their slots, leaving the last one free for the value
                // just read.
                System.arraycopy(p, 0, values, 0, p.length);
			} else {
				values = new String[1];
			}
			values[values.length - 1] = value;
			ht.put(key, values);
		}
        sSpec.setSSParams(ht);
		
		return sSpec;
	}
	
	/**
	 * Creates the document file for a SearchServiceSpec. This is the reverse operation of the method
	 * above, and allows an SSspec.xml file to be created used in the creation of the SS.
	 * @param sSpec the SearchServiceSpec to describe
	 * @return the Document describing the SearchServiceSpec
	 */
	public static Document createSearchServiceSpecDocument(SearchServiceSpec sSpec) throws IllegalArgumentException {

		if (sSpec == null) {
			throw new IllegalArgumentException("Cannot create Document for null SearchServiceSpec.");
		}
		
		Element root = createElement(SERVICE_ROOT_ELT);


		root.addContent(createElement(SERVICE_NAME_ELT).addContent(sSpec.getName()));
		root.addContent(createElement(SERVICE_TYPE_ELT).addContent(sSpec.getType()));

		// Create all the elements necessary for the new link cues

		String[] cues = sSpec.getLinkCues();
		Element cueTop = createElement(SERVICE_LINK_CUES);
		for (int i = 0, size = cues.length; i < size; i++) {
			cueTop.addContent(createElement(SERVICE_LINK_CUE).addContent(cues[i]));
		}

		root.addContent(cueTop);

		root.addContent(createElement(SERVICE_CATEGORY).addContent(sSpec.getCategory()));
		root.addContent(createElement(SERVICE_DESCRIPTION).addContent(sSpec.getDescription()));
		root.addContent(createElement(SERVICE_URL).addContent(sSpec.getURL()));
		root.addContent(createElement(SERVICE_KEYWORD_KEY).addContent(sSpec.getKeywordKey()));
		root.addContent(createElement(SERVICE_DATE_MOD).addContent(Long.toString(sSpec.getDateModified())));
		root.addContent(createElement(SERVICE_LINKS_OUTSIDE).addContent(new Boolean(sSpec.doesLinkOutside()).toString()));
		
		Element qp;
		List ssqp = sSpec.getQueryOperators();
		SSQueryOperator op;
		Iterator iter = ssqp.iterator();
		while ( iter.hasNext() ) {
			op = (SSQueryOperator) iter.next();
			qp = createElement(QUERY_OPERATORS);
			// The operand is written through toString(). Reading maps only the exact texts AND,
			// OR, NOT, XOR and NEAR back, and maps everything else to QUOTE.
			qp.addContent(createElement(QUERY_OPERAND).addContent(op.getOperand().toString()));
			qp.addContent(createElement(QUERY_OP_STRING).addContent(op.getOpString()));
			qp.addContent(createElement(QUERY_OP_SUPPORTED).addContent(new Boolean(op.isSupported()).toString()));
			root.addContent(qp);
		}
		
		root.addContent(createElement(SERVICE_GUARANTEED_TERMS).addContent(sSpec.getGuaranteedKeywords()));
		root.addContent(createElement(SERVICE_REQ_AUTH).addContent(new Boolean(sSpec.authenticateRequest()).toString()));
		// The encoded auth string is always written, even when authentication is off; on reading
		// it is used only when the flag is true.
		root.addContent(createElement(SERVICE_AUTH_STRING).addContent(sSpec.getEncodedAuthString()));
		
		Element paramRoot = createElement(SERVICE_PARAMS_ROOT);
		Element paramPair;
		String key;
		String[] value;
		Hashtable ht = sSpec.getSSProperties();
		// Hashtable key order is not defined, so the parameter pairs can come out in any order
		// between runs.
		for (Enumeration enumeration = ht.keys(); enumeration.hasMoreElements();) {
			key = (String) enumeration.nextElement();
			value = (String[]) ht.get(key);
			// Each value of a multi-valued key is written as its own pair with the same key. On
			// reading, createSearchServiceSpec merges these back into one array, in reverse order.
			for (int i = 0, size = value.length; i < size; i++) {
				paramPair = createElement(SERVICE_PARAM_PAIR);
				paramPair.addContent(createElement(SERVICE_PARAM_KEY).addContent(key));
				paramPair.addContent(createElement(SERVICE_PARAM_VALUE).addContent(value[i]));
				paramRoot.addContent(paramPair);
			}
		}
		
		root.addContent(paramRoot);
		
		return new Document(root);
	}

    /**
     * Static utility class; it is never instantiated.
     */
    private XMLIO() {}

    /**
     * Contains information about an XSL file
     */
    public static class XSLFile extends File {
        public XSLFile(String path) {
            super(path);
        }
    }
}
