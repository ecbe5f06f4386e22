package com.jallavan.gemini.evaluation;

import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.Analysis;
import com.jallavan.gemini.Query;
import com.jallavan.gemini.SearchState;

/**
 * This interface describes the methods to which an Evaluator must provide reliable and correct
 * functionality in order for Gemini to return useful results.
 * 
 */

public interface Evaluator {

	/**
	 * This method needs to enable this instance to evaluate a brand new query.
	 * It can do whatever it needs to configure this instance for the new query,
	 * and it must return "TRUE" in order for this plugin to be used.  If it returns false this plugin will
	 * not be used and will not figure into the Gemini results for the given query.
	 * @param query Query
	 * @return boolean
	 * 
	 */
	public boolean newQuery(Query query);
	
	/**
	 * This method must accept the given addressdata object and determine whether it both
	 * a) is relevant to the input string and b) meets or exceeds a "relevancy threshold" in order
	 * to be kept in the results.
	 * @param address the address data object to evaluate
	 * @param state the current search state of the application
	 * @return the newly constructed Analysis object
	 */
	public Analysis evaluate(AddressData address, SearchState state);
	
	/**
	 * This method needs to tell the threads that use this plugin the minimum confidence 
	 * level that this evaluator requires of output.
	 * @return int
	 */
	public int getMinimumAcceptableRating();
	
	/**
	 * This method should be a set boolean for the outerclass that needs to return true if 
	 * the Evaluator class returns duplicate values (i.e. multiple results of equal rating) when
	 * evaluating queries (i.e. when a query contains only one keyword)
	 * @return boolean
	 */
	public boolean allowDuplicateRatings();
	
	/**
	 * This method should return false; if the implementor finds it more efficient
	 * to generate content at the time of evaluate() retrieval, he should do so there.  If
	 * this method is true, the framework will call AddressData's generateDefaultVisibleContent method.
	 * 
	 * @return a boolean which is true if the framework should auto-generate visible content for this UDS type
	 * 
	 */
	public boolean autoGenerateVisibleContent();
	
	/**
	 * This method returns the name of the plugin.
	 * @return String
	 * 
	 */
	public String getName();
	
	/**
	 * This method should return a short description of the plugin.
	 * @return String
	 */
	public String getShortDescription();
	
	/**
	 * The advanced description should describe complex options, so that the end user
	 * has sufficient information to decide whether or not to use this plugin.
	 * @return String
	 * 
	 */
	public String getAdvancedDescription();
	
	/**
	 * This method should return a String that will be visible to the user as a description
	 * of input area one.
	 * @return String
	 * 
	 */
	public String getLabelForFirstInputArea();
	
	/**
	 * This method should return a String that will be visible to the user as a description
	 * of input area two.
	 * @return String
	 * 
	 */
	public String getLabelForSecondInputArea();
	
	/**
	 * This method should take in input area one as a parameter.
	 * If the user is enabled to verify the input in this area, the InputVerification
	 * object that is returned to the user is up to the implementor permits the user
	 * to proceed if the input is acceptable.
	 * If the user cannot proceed with invalid input, the message will be displayed
	 * to the user if the verification fails.
	 * If the user is only responsible for warning the user if the input is invalid,
	 * this method should always return true, and display the message to the user as
	 * a guide to fixing the invalid input.
	 * @param inputString
	 * @return InputVerification
	 * 
	 */
	public InputVerification verifyInputOne(String inputString);
	
	/**
	 * This method should take in input area two as a parameter.
	 * If the user is enabled to verify the input in this area, the InputVerification
	 * object that is returned to the user is up to the implementor permits the user
	 * to proceed if the input is acceptable.
	 * If the user cannot proceed with invalid input, the message will be displayed
	 * to the user if the verification fails.
	 * If the user is only responsible for warning the user if the input is invalid,
	 * this method should always return true, and display the message to the user as
	 * a guide to fixing the invalid input.
	 * @param inputString
	 * @return InputVerification
	 * 
	 */
	public InputVerification verifyInputTwo(String inputString);
	
	/**
	 * This method allows the Evaluator implementor the chance to display some
	 * sort of configuration dialog to the user.  Once configure is called, it is
	 * up to the implementor to save the state of their plugin's local settings,
	 * and (possibly) read this state in from either the constructor, or 
	 * newQuery(Query query).
	 * @return boolean
	 * 
	 */
	public boolean configure();

}
