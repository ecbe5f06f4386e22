package com.jallavan.gemini.evaluation;

import com.jallavan.gemini.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;

public class ParseQueryString {
	/*
	 * random useful holder
	 */
	private static final String EMPTYSTRING = "";
	
	/*
	 * Delimiter characters, used to tell if a token is a keyword, delimiter, or text
	 * Separated into groups so they can be used with the various .nextToken() methods
	 * with different arguments.
	 */
	private static final String STANDARD_DELIMITERS = "() /*\"";
	/**
	 * Used while reading a regex body, so spaces, quotes and parentheses stay inside it: "/this is
	 * \"not\" quoted /" yields one body token.
	 */
	private static final String REGEX_DELIMITERS = "/";
	/**
	 * Used while reading quoted text, so spaces, '/', '*' and parentheses stay inside the quoted
	 * word.
	 */
	private static final String QUOTED_DELIMITERS = "\"";
	
	/*
	 * Limits for the weight values using the '*' operator.  Constainst Min and Max
	 * values, and a default weight if none is present.
	 */
	private static final int MIN_WEIGHT = 1;
	/**
	 * Inclusive upper bound for a literal weight after '*'. Weights multiplied down through
	 * removed parenthesis and unknown nodes are not re-checked, so "((x*100)*100)" gives x a
	 * weight of 10000.
	 */
	private static final int MAX_WEIGHT = 100;
	private static final int DEFAULT_WEIGHT = 1;	
	
	/*
	 * Debug flag and the record of parsed tokens
	 */
	private static boolean DEBUG = false;
	/**
	 * Static, so it is shared by every instance and reset at the start of each parse(); main()
	 * reads it after parse() to rebuild the normalised query text.
	 */
	private static ArrayList progress = new ArrayList();
	
	/*
	 * Regular expression objects
	 */
	private PatternCompiler compiler;
	/**
	 * Holds only the most recently compiled regex; compiling serves to reject malformed
	 * expressions before a leaf is added.
	 */
	private Pattern pattern;
	
	
	/*
	 * Object instance-based stuff to run the whole thing.  An "object oriented" parser,
	 * FTW!!
	 */
	private ParseTree tree; // the actual parsed tree
	/**
	 * The branch that new nodes are attached under. Each parse method that creates a node must
	 * move this back to the parent before returning, or later terms attach at the wrong depth.
	 */
	private ParseTreeBranch currentNode;
	/**
	 * Shared lookahead: parseExp() leaves a closing ')' here rather than consuming it, and
	 * parseCloseParen() checks this field afterwards.
	 */
	private String currentToken;
	/**
	 * Counts '(' not yet matched. A ')' is only accepted while this is above zero, so "dog)" and
	 * ")" fail.
	 */
	private int openParenCount;
	
	/*
	 * Lexical tokenizer, keeps track of the query string
	 */
	private ParseTokenizer tokenizer;	
	private String queryText; 	// used to keep track of the actual string we're parsing	
	

	/** ParseQueryString parses a text string
	 * into a ParseTree.
	 * <p>
	 * The ParseQueryString class scans the entire query string 
	 * and creates a ParseTree that represents the hierarchal 
	 * relationship between each atomic search term (Strings, 
	 * Quoted Strings, and Regular Expressions) and operators 
	 * (AND, OR, NOT, Nested expressions).
	 * <p>
	 * There is one entry point for parsing a query:
	 * <code>parse(String rawQueryText);</code>
	 * <p>
	 * parse() will build a ParseTree object, filling it with
	 * the terms from queryText.  It places weight coefficients
	 * in each term that can be used to determine the relevance
	 * of any particular term. 
	 * <p>
	 * If parsing encounters any errors with the syntax of
	 * queryText, a ParseException will be thrown.
	 * 
	 * 
	 * @see ParseTree
	 * @see ParseException
	 * 
	 */
	public static void main(String[] args) {
		int testCase = 10;
		boolean runTest = false;
		
		// No arguments runs stored test case 10. "test" runs the whole suite. "-i query" parses
		// the given query. A number selects one stored case, and any second argument alongside a
		// number turns on debug logging.
		if (args.length > 0) {
			if (args[0].equalsIgnoreCase("test")) {
				runTest = true;
			} else if (args[0].equalsIgnoreCase("-i")) {
				if (args.length > 1) {
					// -1 marks that the query comes from args[1] instead of the stored inputs.
					testCase = -1;
				} else {
					printUsage();
				}
			} else {
				if (args.length > 1) {
					DEBUG = true;
				}
				
				try {
					testCase = Integer.parseInt(args[0]);
				} catch (NumberFormatException nfe) {
					printUsage();
				}
			}
		} else {
			DEBUG = false;
			testCase = 10;
		}
		
		ParseQueryString pqs = new ParseQueryString();
		
		int n = 30;
		ArrayList inputs = new ArrayList();
		ArrayList expected = new ArrayList();

		// standard test cases
		inputs.add(EMPTYSTRING);
		expected.add(EMPTYSTRING);
			
		inputs.add("queryterm");
		expected.add("queryterm");
		
		inputs.add("queryterm*7");
		expected.add("queryterm * 7");
		
		inputs.add("queryterm * 6");
		expected.add("queryterm * 6");
		
		inputs.add("java swing");		
		expected.add("java swing");
		
		inputs.add("java AND swing");		
		expected.add("java AND swing");
		
		inputs.add("java AND swing OR JTable");		
		expected.add("java AND swing OR JTable");

		inputs.add("java OR swing AND JTable");		
		expected.add("java OR swing AND JTable");
		
		inputs.add("java * 8 AND swing");
		expected.add("java * 8 AND swing");
		
		
		// parenthesized terms
		inputs.add("(java)");		
		expected.add("( java )");
		
		inputs.add("(java)*4");
		expected.add("( java ) * 4");

		inputs.add("swing AND (java)");
		expected.add("swing AND ( java )");
				
		inputs.add("swing AND (java) OR RadioButton");
		expected.add("swing AND ( java ) OR RadioButton");		
		
		inputs.add("swing AND (java OR RadioButton)");
		expected.add("swing AND ( java OR RadioButton )");
		
		inputs.add("swing AND (java NOT RadioButton)");
		expected.add("swing AND ( java NOT RadioButton )");

		inputs.add("(java swing)");
		expected.add("( java swing )");
		
		inputs.add("(java OR swing)");
		expected.add("( java OR swing )");

		inputs.add("(java swing) * 3");
		expected.add("( java swing ) * 3");
		
		inputs.add("(java swing ) OR ruby");
		expected.add("( java swing ) OR ruby");

		inputs.add("ruby OR (java swing)");
		expected.add("ruby OR ( java swing )");
	
		inputs.add("(java OR swing) * 3");
		expected.add("( java OR swing ) * 3");

		// quoted text		
		inputs.add("\"knick knack\"");
		expected.add("\" knick knack \"");

		inputs.add("java \"knick knack\" swing");
		expected.add("java \" knick knack \" swing");

		inputs.add("\"knick knack\"*2");
		expected.add("\" knick knack \" * 2");

		inputs.add("(\"knick knack\")*2");
		expected.add("( \" knick knack \" ) * 2");
			
		
		// test unknowns, NOT, and * support
		inputs.add("NOT car");
		expected.add("NOT car");

		inputs.add("(NOT car)");
		expected.add("( NOT car )");

		inputs.add("NOT car*2");
		expected.add("NOT car * 2");
		
		inputs.add("( NOT car ) *2");
		expected.add("( NOT car ) * 2");
		
		inputs.add("truck NOT car");
		expected.add("truck NOT car");
		
		inputs.add("truck*3 NOT car");
		expected.add("truck * 3 NOT car");
		
		inputs.add("truck*3 (NOT car)*4");
		expected.add("truck * 3 ( NOT car ) * 4");
		
		inputs.add("truck*3 (NOT car*5)*4");
		expected.add("truck * 3 ( NOT car * 5 ) * 4");

		inputs.add("NOT car truck");
		expected.add("NOT car truck");
		
		inputs.add("NOT car OR truck");
		expected.add("NOT car OR truck");
		
		inputs.add("NOT car*3 truck*2");
		expected.add("NOT car * 3 truck * 2");
		
		inputs.add("NOT car*3 (truck*2 OR airplane*4)*7");
		expected.add("NOT car * 3 ( truck * 2 OR airplane * 4 ) * 7");
		
		// more tricky unknown parses - can't always bin unknowns?
		inputs.add("java NOT car");  // may remove or bin unknowns
		expected.add("java NOT car");
		
		inputs.add("java NOT (car truck)");
		expected.add("java NOT ( car truck )");

		inputs.add("java NOT (car*2 truck*3)*5");
		expected.add("java NOT ( car * 2 truck * 3 ) * 5");

		inputs.add("java AND NOT car");
		expected.add("java AND NOT car");
				
		inputs.add("NOT ( car or dog) and balloon");
		expected.add("NOT ( car or dog ) and balloon");
						
		
		// test regex and keywords
		inputs.add("/regex/");
		expected.add("/ regex /");
		
		inputs.add("car /regex/ dog");
		expected.add("car / regex / dog");
		
		inputs.add("/regex/*9");
		expected.add("/ regex / * 9");
		
		inputs.add("\" this is /not/ a regex \"");
		// The quoted body keeps its own leading and trailing spaces, and the join adds one more on
		// each side, giving doubled spaces.
		expected.add("\"  this is /not/ a regex  \"");
		
		inputs.add("/this is \"not\" quoted /");
		expected.add("/ this is \"not\" quoted  /");
		
		
		// some garden variety multi-operator tests		
		inputs.add("seth tom bill");
		expected.add("seth tom bill");
		
		inputs.add(" \"bill and ted\" (seth or bill) (tom dad) /regex/ vince not \"ari zona\" /exp/ ok" );
		expected.add("\" bill and ted \" ( seth or bill ) ( tom dad ) / regex / vince not \" ari zona \" / exp / ok");

				
		// weird text tests
		inputs.add("this \"is\" quoted");
		expected.add("this \" is \" quoted");
		
		inputs.add("\"this\" is quoted");
		expected.add("\" this \" is quoted");
		
		inputs.add("this is \"quoted\"");
		expected.add("this is \" quoted \"");
									

		// test basic exceptions
		inputs.add("(");
		expected.add("ParseException:");
		
		inputs.add(")");
		expected.add("ParseException:");
		
		inputs.add("dog)");
		expected.add("ParseException:");
		
		inputs.add("dog and");
		expected.add("ParseException:");

		// deeply nested tree tests
		inputs.add("(a(b(c(d e)(f(g)(h(i)g)k)l)m)n)");
		expected.add("( a ( b ( c ( d e ) ( f ( g ) ( h ( i ) g ) k ) l ) m ) n )");

		inputs.add("(a(b(c(d e)(f(g)(h(i)g k)l)m)n)");
		expected.add("ParseException:");	
		
		// trickier exceptions		
		inputs.add("dog or (cat AND)");
		expected.add("ParseException:");
		
		inputs.add("dog or (cat AND) or bear");
		expected.add("ParseException:");
		
		inputs.add("dog )( cat");
		expected.add("ParseException:");

		
		inputs.add("(dog () cat)");
		expected.add("( dog ( ) cat )");
		
		inputs.add("(AND dog)");
		expected.add("ParseException:");
		
		inputs.add("(dog )cat or bear))");
		expected.add("ParseException:");

		// regex that does not compile
		inputs.add("/.[./");
		expected.add("ParseException:"); 
		
		// keywords used as terms, chained conjunctions and nested weights
		inputs.add("Conjuctions OR and");
		expected.add("ParseException:"); 
				
		inputs.add("Conjuctions OR and OR et");
		expected.add("ParseException:");

		inputs.add("Conjuctions OR \"and\"");
		expected.add("Conjuctions OR \" and \"");
		
		inputs.add("A and B and C");
		expected.add("A and B and C");
		
		inputs.add("(A*2 and B*3 and C*4)*7");
		expected.add("( A * 2 and B * 3 and C * 4 ) * 7");
		
		inputs.add("(A*2 and (B*3 and C*4)*7)*5");
		expected.add("( A * 2 and ( B * 3 and C * 4 ) * 7 ) * 5");

		inputs.add("(( B*3 and C*4)*7 A*2)*5");
		expected.add("( ( B * 3 and C * 4 ) * 7 A * 2 ) * 5"); 

		inputs.add("( ( dog * 2 NOT cat ) * 7 ) * 2");
		expected.add("( ( dog * 2 NOT cat ) * 7 ) * 2");

		inputs.add("(bear AND (dog*2 NOT cat)*7)*2");
		expected.add("( bear AND ( dog * 2 NOT cat ) * 7 ) * 2");
		
		inputs.add("(((cat*2 and dog)*3)*5)");
		expected.add("( ( ( cat * 2 and dog ) * 3 ) * 5 )");			

		inputs.add("( ( ( ( dog * 2 ) * 3 ) * 4 ) * 5 ) * 6");
		// An empty expectation only passes if the parse records no tokens at all.
		expected.add("");		
		
		inputs.add("(A (B (C*2)*3 )*4 )*5");
		expected.add("");		

		inputs.add("(A ((C*2 AND D)*3 E)*4 OR B*6)*5");
		expected.add("");		
		
		inputs.add("((A B) OR C)");
		expected.add("");
		
		inputs.add("((A AND B) OR C)");
		expected.add("");
		
		inputs.add("bee (hornet or wasp)");
		expected.add("");
		
		inputs.add("/dog/cat/bear/");
		expected.add("ParseException:");
						
		if (runTest) {
			System.out.println("Running test suite");
			DEBUG = false;
			
			String sugg = null;
			String[] smallArray = new String[0];
			int listLength;
			int j = 0;
			
			for(int i=0; i < inputs.size(); i++) {
				sugg = null;
				StringBuffer parsedString;
				try{ 
					pqs.parse((String) inputs.get(i));
					
					parsedString = new StringBuffer();
					// progress holds every accepted token in input order, including delimiters
					// such as '(' and '*', so joining with single spaces gives the normalised
					// query.
					String[] parsedList = 
							(String[]) progress.toArray(smallArray);
							
					listLength = parsedList.length;
					
					for (j = 0; j < listLength; j++) {
						parsedString.append(parsedList[j]);
	
						if (j < listLength-1) {
							parsedString.append(' ');
						}
					} 
				} catch (ParseException pe) {	
					parsedString = new StringBuffer(pe.toString());
					sugg = pe.getSuggestion();
				}
	
				// A case passes on an exact text match. For expected failures, only the
				// "ParseException:" prefix is compared, not the message.
				if (((String)expected.get(i)).equals(parsedString.toString())) {
					System.out.println("Test  "+i+" passed.");
				} else if ( ((String) expected.get(i)).startsWith("ParseException:") && (parsedString.toString().startsWith("ParseException:")) ) {
					System.out.println("Test  "+i+" passed.  (exception thrown)");
				} else {
					System.out.println("Test "+(i)+" failed.");
					System.out.println("Original\n\t'"+ inputs.get(i)+'\'');
					System.out.println("Answer\n\t'"+expected.get(i)+'\'');				
					System.out.println("Parsed\n\t'"+parsedString.toString()+'\'');
					System.out.println("Suggestion\n\t'"+sugg+ "'\n\n");
				}
			}
			return;
		} else {
			StringBuffer parsedString;
			System.out.println("wtf2 "+testCase);
			
			String useString = EMPTYSTRING;
			if (testCase == -1) {
				useString = args[1];
			} else if (testCase >= 0 && testCase < inputs.size()) {
				useString = (String) inputs.get(testCase);
			} else {
				System.out.println("There are only "+inputs.size()+" testcases (0-"+(inputs.size()-1)+')');
				System.exit(0);
			}
			
			System.out.println("\n-----------------------------------------\n"+
					           useString + 
					           "\n-----------------------------------------");  
			try{ 
				ParseTree parseTree = pqs.parse(useString); 
				System.out.println("\nTREE:\n"+parseTree+'\n');
				
				if (DEBUG) {
					System.out.println("Keywords:  ");
				}
				
				List list = parseTree.getKeywords();
				for (int i = 0; i< list.size(); i++) {
					System.out.print('\''+(String)list.get(i)+"'  ");
				}
				
				System.out.print("Regular Expressions:  ");
				list = parseTree.getRegex();
				for (int i = 0; i < list.size(); i++) {
					System.out.print((String)list.get(i)+"  ");
				}
												
				int j = 0;
				parsedString = new StringBuffer();
				String[] parsedList = (String[]) progress.toArray(new String[0]);
				int listLength = parsedList.length;
					
				for (j = 0; j < listLength; j++) {
					parsedString.append(parsedList[j]);
		
					if (j < listLength-1) {
						parsedString.append(' ');
					}
				}	   									
				
				System.out.println("Parsed:  '"+parsedString+'\'');		
									
			} catch (ParseException pe) {
				if (DEBUG) {
					pe.printStackTrace();
				}
				
				if (DEBUG) {
					System.out.println("Test "+(testCase)+" failed.");
				}
				
				if (DEBUG) {
					System.out.println("Original\n\t'"+ inputs.get(testCase)+'\'');
				}
				
				if (DEBUG) {
					System.out.println("Answer\n\t'"+expected.get(testCase)+'\'');				
				}
				
				if (DEBUG) {
					System.out.println("Suggestion\n\t'"+pe.getSuggestion()+ "'\n\n");
				}
				
				if (DEBUG) {
					System.out.println("Error:  " + pe.toString());
				}
			}
		}
	}   
	
	public static void printUsage() {
		System.out.println("Usage ParseQueryString [0-? || 'test' || -i [queryString] ]");
		System.exit(0);
	}
	
	/**
	 * Conducts the actual parsing of the query string, using a 
	 * recursive-descent parser, after setting the debug flag.
	 * <p>
	 * =======================================================
	 *<br> expr = term 
	 *<br> expr = term AND expr
	 *<br> expr = term OR expr
	 *<br> expr = term expr  (implied AND)
	 *<br> expr = ""  (blank)
	 *<br> term = word
	 *<br> term = quoted_word
	 *<br> term = regex
	 *<br> term = NOT term
	 *<br> term = ( expr )
	 *<br> term = term* number
	 *<br> =======================================================
	 * The grammar is as shown above.
	 * <p>
	 * 	 <b>NOTE:</b>
	 * Keywords are case-insensitive when specified by the
	 * operators: AND, OR, NOT.  They are case-sensitive
	 * if quoted.  As used in this class, "term" is either a
	 * word, quoted word, or an expr surrounded by parentheses.
	 * <p>
	 *	<b>case sensititvity / conversio</b>
	 * <br>
	 * Any conversion of case (e.g. lowercasing terms/keywords, etc)
	 * is the job of any class that uses the ParseTree.  This grammar
	 * assumes that any required conversion has already been done by
	 * the input stage and no case conversion is necessary for construction
	 * of the ParseTree.
	 * <p>
	 * Parsing messages are given to the logger as:
	 * <code> Logger.log(0, "<parsing debug message>");</code>
	 * <p>
	 * In order for 'debug' messages to get logged, the flag DEBUG must
	 * be set to true.  Currently this is a class-wide variable, instantiated
	 * at the top of ParseQueryString.  The state of DEBUG affects all instances 
	 * of ParseQueryString.
	 */	
	public ParseTree parse(String text, boolean debug)
	throws ParseException {
		// DEBUG is static, so this switches logging for every instance, not just this one.
		DEBUG = debug;
		return parse(text);
	}
	
	
	public ParseTree parse(String text) 
	throws ParseException {
		
		if (DEBUG) { 
			Logger.log(0, "Beginning Parsing");
		}
		
		// Parser state is per instance and rebuilt on every call, so one instance must not parse
		// two queries concurrently.
		queryText = text;  // set the text we're going to use to parse
				
		// start out with an empty root expression
		currentNode = new ParseTreeBranch(null, ParseTreeBranch.ROOT);
		// removeNode() never removes a ROOT branch, so the tree always
		// keeps this node.
		tree = new ParseTree(currentNode);
		currentToken = null;
		openParenCount = 0;
		// A new list is assigned rather than cleared, so a list obtained from an earlier parse
		// keeps its contents.
		progress = new ArrayList();		// clear saved progress
			
		// parse using whitespace and all delimiters, include them for processing
		tokenizer = new ParseTokenizer(text, STANDARD_DELIMITERS, true);
			
		// parse the query 
		parseExp();		
		
		if (DEBUG) {
			Logger.log(0, "Ending Parsing");
		}
		
		// return the tree if everything parsed properly
		if (tree != null) {
			return tree;
		} else { 
			return new ParseTree(null);
		}
	}
	



//////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////// BEGIN PRIVATE PARSING METHODS /////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////// 

	/**
	 * checkForWeight() 
	 * <p><code>weight = 1</code></p>
	 * <p><code>if( !queryText.hasMoreTokens()) { return weight;}</code></p> 
	 * <p><code>t = next()</code></p>
	 * <p><code>if( t = '*' )
	 *        { returns [int] } 
	 *    else 
	 *        { pushBack(t); weight = defaultWeight; }</code></p>
	 * <p><code>return weight;</code></p>	
	 */
	private final int checkForWeight() 
	throws ParseException {
		if (DEBUG) {
			Logger.log(0, "CheckForWeight():  '"+currentToken+'\'');
		}
		
		int weight;
		
		// Reads one token of lookahead. When there is no '*', that token is put back for the
		// caller; at end of input, updateToken() yields "" and there is nothing to put back.
		updateToken();
		
		if (currentToken.equals("*")) {
			progress.add(currentToken);
			
			updateToken();
			// The token after '*' must be the weight itself; "car*" or "car*x" fails in
			// parseNumber().
			weight = parseNumber();
			
		} else if (currentToken.equals(EMPTYSTRING)) {
			weight = DEFAULT_WEIGHT;
		
		} else {
			tokenizer.putBack(currentToken);
			weight = DEFAULT_WEIGHT;
		}
			
		if (DEBUG) { 
			Logger.log(0, "END CheckForWeight():  "+weight);
		}
		
		return weight;
	}
	
	
	
	/**
	 * consolidateAnd()
	 * <p>An implied AND that ends on an empty expression goes back to
	 * an unknown expression; an explicit AND here is unfinished.</p>
	 */
	private final void consolidateAnd()
	throws ParseException {
		if (DEBUG) {
			Logger.log(0, "ANDing with emptry string, fixing");
			Logger.log(0, "before:\n"+tree); 
			Logger.log(0, "currentNode:  "+currentNode); 
		}
		
		// Only reached when the expression after an AND turned out empty (end of input or ')'). An
		// implied AND such as the one after the last word of "java swing" becomes unknown so it is
		// later dissolved into its parent. An explicit "dog and" is an error.
		if (currentNode.getType() == ParseTreeBranch.AND) {
			if ( currentNode.isImplied()  ) { 
				currentNode.setType(ParseTreeBranch.EXP_UNK);	// unknown expression
				
			} else {
				throw new ParseException("Unfinished expression",
	                     getParsedProgress() + " ???" + getRemainingTokens());
			}
		}
		
		if (DEBUG) {
			Logger.log(0, "currentNode:  "+currentNode);
			Logger.log(0, "after:\n"+tree);
		}
	}
	
	

	/**
	 * createNode() 
	 *  adds a new branch of the given type under the current node
	 *  and makes it the current node
	 */	
	private final void createNode(int nodeType)
	throws ParseException {
		
		// Rebuilds a root if none exists, so new branches are never created without a tree to hang
		// on.
		if (currentNode == null) {
			currentNode = new ParseTreeBranch(null, ParseTreeBranch.ROOT);
			tree = new ParseTree(currentNode);			
		}
		
		// create a new node
		ParseTreeBranch n = new ParseTreeBranch(currentNode, nodeType);		
		
		// add it to the current node
		currentNode.add(n);
		
		// and make our new child the current node we're working on
		currentNode = n;
	}
	
	
	
	/**
	 * eatEndRegex()
	 *	<p>Consumes the closing '/' of a regex.</p>
	 *	<p>Throws ParseException if there is any tokenizing error, if</p>
	 *	<p>the next token is not '/', or if no tokens are left.</p>
	 */
	private final void eatEndRegex()
	throws ParseException {
	
		if (DEBUG) {
			Logger.log(0, "parseEndRegex()");
		}
		
		String test;
		
		if(tokenizer.hasMoreTokens()) {
	
			// try and just burn the next token
			test = tokenizer.nextToken(REGEX_DELIMITERS);
			
			// make sure it's a closing '/'
			if (!test.equals("/")) {
				throw new ParseException("Exception parsing regex, looking for closing [/]", 
	                       getParsedProgress() + getRemainingTokens() + '/');		
			} else {
				progress.add(test);
			}	
		} else {
			
			// no more tokens left
			throw new ParseException("Exception parsing regex, looking for closing [/]", 
                  getParsedProgress() + getRemainingTokens() +  '/');		
		}		
	}
	
	
	
	/**
	 * eatLastQuote()
	 *	<p>Consumes the closing '"' of a quoted word.</p>
	 *	<p>Throws ParseException if there is any tokenizing error, if</p>
	 *	<p>the next token is not '"', or if no tokens are left.</p>
	 */	
	private final void eatLastQuote()
	throws ParseException {
	
		if (DEBUG) {
			Logger.log(0, "eatLastQuote()");	
		}
	
		String test;
		
		if(tokenizer.hasMoreTokens()) {
	
			// try and just burn the next token
			test = tokenizer.nextToken(QUOTED_DELIMITERS);
	
			// make sure it's a closing '"'
			if (!test.equals("\"")) {
				throw new ParseException("Exception parsing quoted text, looking for closing [\"]",
	 			   getParsedProgress() + getRemainingTokens() + '"');				
			} else {
				progress.add(test);
			}
	
		} else {
			
			// no more tokens left
			throw new ParseException("Exception parsing quoted text, looking for closing [\"]",
			 	getParsedProgress() + getRemainingTokens() + '"');
		}
	}
	
	
	
	/**
	 * Drains the tokenizer to build error suggestions, so it must only be called when a
	 * ParseException is about to be thrown. A delimiter clash with put-back tokens shortens the
	 * suggestion to "...".
	 */
	private final String getRemainingTokens() {
		
		StringBuffer sb = new StringBuffer();
	
		try {
			while( tokenizer.hasMoreTokens()) {
				sb.append(tokenizer.nextToken(STANDARD_DELIMITERS));
			}
		} catch (ParseException pe) {
			sb = new StringBuffer("...");
		}		
		return sb.toString();
	}
	
	
	
	/**
	 * getParsedProgress()
	 *	<p>Returns a string of what has been parsed thus far</p>
	 *	<p>This is used when generating ParseExceptions to give</p>
	 *	<p>the user an idea of where the problem is in their query</p>
	 *	<p>tokens are separated by single spaces, with no trailing space</p>
	 */
	private final String getParsedProgress() {
		
		StringBuffer result = new StringBuffer(EMPTYSTRING);
		
		// Joins with single spaces and no trailing space; an empty progress gives "".
		if (progress.size() > 1) {
								
			for(int i=0; i < progress.size()-1; i++) {
				result.append((String)progress.get(i));
				result.append(' ');
			}
			result.append((String)progress.get(progress.size()-1));
			
		} else if (progress.size() == 1) {
			result.append((String)progress.get(0));
		}
		
		return result.toString();
	}
	
	
	
	/**
	 * parseExp()
	 *  <p><bold>expr = term </bold></p>
	 *  <p><bold>expr = term AND expr</bold></p> 
	 *  <p><bold>expr = term OR expr</bold></p>
	 *  <p><bold>expr = ""  (blank)</bold></p>		
 	 *	<p>Where appropriate, an ImpliedAND is put in place.</p>
	 */
	private final void parseExp()
	throws ParseException {
		
		if (DEBUG) { 
			Logger.log(0, "parseExp()");
		}
		
		updateToken();
		
		// End of input: whatever expression this was becomes empty, which settles any pending
		// implied AND.
		if ( currentToken.equals(EMPTYSTRING)) {
			
			if (DEBUG) { 
				Logger.log(0, "empty expression");
			}
			
			consolidateAnd();
			
		} else if (currentToken.equals(")")) {
			
			if (DEBUG) { 
				Logger.log(0, "empty expression (reached ')')");
				Logger.log(0, "ADDING "+currentToken);
			}
			
			// a ')' needs a preceding '('
			if ( openParenCount < 1 ) {
				throw new ParseException("Got an unexpected ')' with no preceding '('",
              	               '(' + getParsedProgress() + ')' +  getRemainingTokens());
			}
							 	
			// we made it this far, undo the ImpliedAND if needed
			consolidateAnd();
						
		} else {
			
			// default type: unknown expression
			createNode(ParseTreeBranch.EXP_UNK);
			
			// parse the first of the two expressions
			parseTerm();
			
			// save any possible operators
			updateToken();
						
			// A single trailing term: the node is marked unknown so the check below folds the term
			// into the parent.
			if (currentToken.equalsIgnoreCase(EMPTYSTRING)) {
				
				if (DEBUG) {
					Logger.log(0, "EmptyString, this expression done.");					
				}
				
				if ( ! currentNode.isRoot()) {
					currentNode.setType(ParseTreeBranch.EXP_UNK);
					
				} else {
					Logger.log(5, "---------------ROOT Prob----------");										
				}
				
			} else {

				boolean closesParen = currentToken.equalsIgnoreCase(")");
				boolean insideParens = false;
				if (openParenCount > 0) {
					insideParens = true;
				}
								
				// A term directly before ')' inside parentheses ends this expression; the ')'
				// stays in currentToken for the enclosing parseTerm().
				if (closesParen & insideParens) {
					// doesn't appear to be an implied AND, just return
					if (DEBUG) {
						Logger.log(0, "Parenthesized term (term)");
						Logger.log(0, "currentNode:  "+currentNode);
						Logger.log(0, "\n"+tree);
						Logger.log(0, "\nREMOVING currentNode"+currentNode);
					}
									
				} else if (currentToken.equalsIgnoreCase("AND")) {
					if (DEBUG) {
						Logger.log(0, "term AND exp");
						Logger.log(0, "ADDING "+currentToken);
					}
					
					currentNode.setType(ParseTreeBranch.AND);
					progress.add(currentToken);
					// Right recursion: "A and B and C" nests as A AND (B AND (C)), so AND and OR
					// bind to the right with no precedence between them.
					parseExp();
					
				} else if (currentToken.equalsIgnoreCase("OR")) {
					if (DEBUG) { 
						Logger.log(0, "term OR exp");
						Logger.log(0, "ADDING "+currentToken); 
					}
					
					currentNode.setType(ParseTreeBranch.OR);
					progress.add(currentToken);
					parseExp();
					
				} else {
					if (DEBUG) {
						Logger.log(0, "term (implied)AND exp");
						Logger.log(0, "putting back '"+currentToken+'\'');
					}
					
					// Two terms with no operator between them are joined by an AND flagged as
					// implied, so consolidateAnd() can undo it if nothing follows.
					currentNode.setType(ParseTreeBranch.AND);	// implied AND
					currentNode.setImplied(true);
					
					// The lookahead token starts the next term, so it is returned to the tokenizer
					// for the recursive parseExp() to read again.
					tokenizer.putBack(currentToken);

					parseExp();
				}
			}
			
			// ok, now we should be at the top level of the above OR/AND/term implied
			if ( currentNode.getType() == ParseTreeBranch.EXP_UNK ) {
				if (DEBUG) {
					Logger.log(0, "EXP_UNK NODE in exp:  "+currentNode);
				}
				
				removeNode(currentNode);	
				// move up a node since we're toast
				currentNode = currentNode.getParent();
				
			} else {
				if (DEBUG) {
					Logger.log(0, "move up a node, exp done:  "+currentNode);
				}
				
				// otherwise, we're done with our node
				currentNode = currentNode.getParent();
			}
			
			// we're done with our part of the expression
		}
		
		if (DEBUG) {
			Logger.log(0, "End parseExp");
			Logger.log(0, "\ncurrentNode:  "+currentNode+"\n\n"+tree);
		}
	}
	
	
	
	/**
	 * parseNumber()
	 *	<p>Numbers are used when doing weighting operations</p>
	 *	<p>Possible numbers are in the range [MIN_WEIGHT, MAX_WEIGHT].</p>
	 */	
	private final int parseNumber()
	throws ParseException { 
	
		if (DEBUG) {
			Logger.log(0, "parseNumber()");
		}
		
		int weight;
		
		try {
	
			// Only a token made up entirely of an optionally signed integer is accepted. 0,
			// negatives and values above 100 are rejected, so a weight is always 1 to 100 at this
			// point.
			weight = Integer.parseInt(currentToken);
	
			if ( weight < MIN_WEIGHT || weight > MAX_WEIGHT ) {
				throw new ParseException("Using '*' indicates that you would like " + 
				                         " to weight the preceding term (or parenthesized clause). " + 
	                                     " '*' must be followed by an integer 1-100",
	                                     getParsedProgress() + getRemainingTokens() + '3');				
			} else {
				progress.add(currentToken);
			}
		} catch (NumberFormatException nfe) {			
	 		weight = MIN_WEIGHT;			
			throw new ParseException("Using '*' indicates that you would like " + 
									 " to weight the preceding term (or parenthesized clause). " + 
									 " '*' must be followed by an integer 1-100", 
									 getParsedProgress() + getRemainingTokens() + '3');			
		}
	
		if (DEBUG) {
			Logger.log(0, "End parseNumber:  "+weight);	
		}
		
		return weight;
	}
	
	
	
	/**
	 * parseTerm()
	 *	<p><bold>term = word</bold></p>
	 *	<p><bold>term = quoted_word</bold></p>
	 *	<p><bold>term = regex</bold></p>
	 *	<p><bold>term = NOT term</bold></p>
	 *	<p><bold>term = ( expr )</bold></p>
	 *	<p><bold>term = term* number</bold></p>
	 */	
	private final void parseTerm()
	throws ParseException {
		
		// TERM_UNK marks a term node that only exists while the term is parsed; it is dissolved in
		// parseTerm(int) once the leaf or subtree is attached.
		parseTerm(ParseTreeBranch.TERM_UNK);	// unknown term
	}
	
	private final void parseTerm(int expType)
	throws ParseException {
		
		// create the appropriate new node
		createNode(expType);

		if (DEBUG) { 
			Logger.log(0, "start parseTerm()");
			Logger.log(0, "currentNode:  "+currentNode);
			Logger.log(0, "tree\n"+tree);
		}
				
		// A '*' with no term before it, such as "*2", cannot be a weight.
		if (currentToken.equals("*")) {
			throw new ParseException("'*' is reserved for weighting keywords or clauses (e.g. " + 
				" [printer*10 and acme]).  If you wish to use '*' as part of a keyword you must " + 
				"put that word in quotes (e.g. [math or \"y=m*x+b\"]).");	
		}

		if (currentToken.equals(")")) {
			throw new ParseException("AAAGH!! Shouldn't get a ')' here!");	
		}
		
				
		if (currentToken.equals("(")) {
			
			if (DEBUG) {
				Logger.log(0, "Found '('");
				Logger.log(0, "ADDING "+currentToken);
			}
						
			progress.add(currentToken);
			
			// now we know we're a parenthesized expression
			currentNode.setType(ParseTreeBranch.PAREN);			
			
			// Incremented before parsing the inner expression, so a ')' met inside counts as
			// closing this '('.
			openParenCount++;
			parseExp();		
			
			// parseExp() has left the expected ')' in currentToken. Any other token, including ""
			// at end of input, means the '(' was never closed.
			parseCloseParen();
			
			if (DEBUG) {
				Logger.log(0, "\ncurrentNode:  "+currentNode);
			}
			
		} else if (currentToken.startsWith("/")) {
			if (DEBUG) {
				Logger.log(0, "Found '/'");
			}			
			parseRegex();
			
		} else if (currentToken.equalsIgnoreCase("NOT")) {
			if (DEBUG) {
				Logger.log(0, "Found 'NOT'");
			}
			
			progress.add(currentToken);
			
			// Advances to the operand. If NOT is the last token, the expression is unfinished.
			updateToken();
			if (currentToken.equals(EMPTYSTRING)) {
				throw new ParseException("Unfinished expression", getParsedProgress() + " ???");
			}
						
			// now we know we're a NOT term
			createNode(ParseTreeBranch.NOT);
			
			parseTerm();
						
			if (DEBUG) {
				Logger.log(0, "JUST after NOT()"); 
				Logger.log(0, "currentNode:  "+currentNode);
				Logger.log(0, "tree\n"+tree);
			}
			
			// steal the weight of the child and move up a node
			if ( currentNode.getNumChildren() == 1) {
				ParseTreeNode term = currentNode.getChild(0);
				
				// the NOT node takes the child's weight
				currentNode.setWeight(term.getWeight());
				
				// the child gets the default weight
				term.setWeight(DEFAULT_WEIGHT);
				
			} else if (DEBUG) {
				Logger.log(0, "Error parsing NOT, more children than expected");
			}				
		
			// move up a node
			currentNode = currentNode.getParent();
			
		} else if (currentToken.startsWith("\"")) {
			if (DEBUG) {
				Logger.log(0, "Found '\"");
			}			
			parseQuotedWord();
			
		} else {
			// just a plain word, not quoted.  No weighting yet
			parseWord();
		}

			
		// do we have a weight ??
		if (DEBUG) {
			Logger.log(0, "\nPost-process term\ncurrentNode:  "+currentNode+"\n\n"+tree);
		}
		
		// now check for non-default weight
		int weight = checkForWeight();
		// The weight goes on the term node, not the leaf. Dissolving the node below multiplies it
		// into each child: "(java)*4" gives java 4, and "(A*2)*5" gives A 10.
		currentNode.setWeight(weight);				

		// more processing
		if ( currentNode.getType() == ParseTreeBranch.PAREN) {
			
			// delete the parens
			if (DEBUG) {
				Logger.log(0, "REDUNDENT NODE:  "+currentNode); 
			}
			
			removeNode(currentNode);
			
			// back up a node 
			currentNode = currentNode.getParent();	
			
		} else if ( currentNode.getType() == ParseTreeBranch.TERM_UNK) {
			if (DEBUG) {
				Logger.log(0, "TERM_UNK NODE:  "+currentNode); 
			}
			
			removeNode(currentNode);
			
			// back up a node
			currentNode = currentNode.getParent();
		} else {
			if (DEBUG) {
				Logger.log(0, "AAAAAAAAAAAAAAAAAAAGH------"+currentNode); 
			}
			
			currentNode = currentNode.getParent();
		}
				

		if (DEBUG) { 
			Logger.log(0, "End parseTerm:  '"+currentToken+'\'');
			Logger.log(0, "currentNode:  "+currentNode+"\n\n"+tree);
		}
	}
	



	/**
	 * parseWord()
	 *	<p>Simple word, tokenized by whitespace.</p>
	 */	
	private final void parseWord()
	throws ParseException {
		if (DEBUG) {
			Logger.log(0, "parseWord():  "+currentToken);
		}

		// Bare AND, OR or NOT here means an operator appeared where a term was needed, as in
		// "Conjuctions OR and" or "(AND dog)". Quoting the word makes it a term.
		if (	  currentToken.equalsIgnoreCase("AND")
				||currentToken.equalsIgnoreCase("OR")
				||currentToken.equalsIgnoreCase("NOT")) {
				
			if (DEBUG) {
				Logger.log(0, "Trying to search for a keyword ("+currentToken+")??");
			}
			
			throw new ParseException("It appears that you are trying to search for a keyword" +
				       " (" + currentToken + ").  If you want to include a keyword as a search" +
					   " term, please quote it.", 
					   getParsedProgress() + " \"" + currentToken + '"' + getRemainingTokens());
		}

		if (DEBUG) {
			Logger.log(0, "ADDING "+currentToken);
		}
		progress.add(currentToken);
		
		ParseTreeNode n = new ParseTreeWordLeaf(currentNode, currentToken);
		
		currentNode.add(n);	

		if (DEBUG) {
			if (DEBUG) {
				Logger.log(0, "\ncurrentNode:  "+currentNode+"\n\n"+tree);
			}
			Logger.log(0, "End parseWord");	
		}
	}
	

	

	/**
	 * parseQuotedWord()
	 *	<p>Words may be quoted using '"' characters</p>   
	 *	<p>
	 *	<code>
	 *	eat chars until another '"' is detected or EOF.<br>
	 *	</code>
	*/
	private final void parseQuotedWord()
 	throws ParseException {
		
		if (DEBUG) {
			Logger.log(0, "parseQuotedWord()  "+currentToken);
		}
		
		progress.add("\"");  // and chop this off
		
		// get rid of the leading '\"' char
		currentToken = currentToken.substring(1);
	
		if (DEBUG) {
			Logger.log(0, "stripped '\"':  "+currentToken);
		}
					
		// read in the quoted words
		updateTokenQuoted();
		progress.add(currentToken);
		
		
		eatLastQuote();
			   	
		ParseTreeNode n = new ParseTreeQuotedLeaf(currentNode, currentToken);	
		
		currentNode.add(n);

		if (DEBUG) { 
			Logger.log(0, "End parseQuotedWord:  '"+currentToken+'\'');
		}
	}	
	




	/**
	 * parseRegex()
	 *	<p>Regular Expressions are contained by '/' characters</p>
	 * <p>Possible constructs:</p>
	 *  <p> <code>/reg*ex/   
	 *			  /[^\p{Y1}\p{N5}]/<br>
	 *			  /(\\ d [0-9]) /<br></code>
	 *	<p>
	 *	<code>
	 *	eat chars until another '/' or EOF<br>
	 *	</code>
	 *	</p>
	*/	
	private final void parseRegex()
	throws ParseException {
		if (DEBUG) {
			Logger.log(0, "parseRegex() '"+currentToken+'\'');
		}
		
		progress.add("/");
		
		// get rid of the leading '/'
		currentToken = currentToken.substring(1);
	
		if (DEBUG) {
			Logger.log(0, "stripped '/':  "+currentToken);
		}
		
		// read in the regex	
		updateTokenRegex();
		progress.add(currentToken);
		
		//       grab the next closing token to end the regex
		eatEndRegex();
	
		// get the regular expression
		try {
			// Compiled with the Perl5 syntax of the ORO library; a failure rejects the query
			// before any leaf is added, so stored regex leaves always compile.
			this.pattern = compiler.compile(currentToken);
		} catch (MalformedPatternException e) {
			
			if (DEBUG) {
				Logger.log(5, "Bad regular expression:  "+currentToken);
			}
			
			throw new ParseException("Characters enclosed between '/'s represent a regular " + 
			                         "expression.  The regular expression in your query was " + 
			                         "invalid.  (use quotes if you are searching for a " + 
			                         "literal '/')");			
		}
		
		ParseTreeNode n = new ParseTreeRegexLeaf(currentNode, currentToken);
		
		currentNode.add(n);	
	}





	/**
 	* parseCloseparen()
 	* <p>Just eats a ')' character</p>  
 	*/
	private final void parseCloseParen()
 	throws ParseException {		
		if (DEBUG) {
			Logger.log(0, "parseCloseParen()");
		}
		
		if ( !currentToken.equals(")") )  {
			throw new ParseException("Didn't get expected closing ')'.",
	                  getParsedProgress() + getRemainingTokens() + ')'); 
		}
	
		// Only decremented after a matching ')' is confirmed, keeping the count in step with what
		// the tokens record in progress.
		openParenCount--;
		progress.add(currentToken);
	}  
	




	/**
	 * removeNode()
	 * <p>removes an internal node, reassigning children appropriately</p>
	 * <p>cannot remove the rootnode</p>
	 * <p>a null node is ignored</p>
	 */
	private final void removeNode(ParseTreeNode node)
	throws ParseException {
		
		if (DEBUG) {
			Logger.log(0, "REMOVENODE:  "+node);
		}
		
		if ( node == null ) {
			if (DEBUG) { 
				Logger.log(0, "Node to be removed was null");	
			}
			// do nothing for now
		} else {
			
			if (node.isBranch()) {
				// The root is never dissolved, so removing an unknown top-level
				// expression leaves its children in place under the root.
				if( ((ParseTreeBranch)node).getType() != ParseTreeBranch.ROOT) {	// not the root
					
					ParseTreeBranch parent = node.getParent();
					ArrayList kids = ((ParseTreeBranch)node).getChildren();
					
					// remove the node from its parent
					parent.trim();
					
					// reassign parents of kids
 
					for (int i=0; i < kids.size(); i++) {
						ParseTreeNode tmp = (ParseTreeNode)kids.get(i);
						
						tmp.setParent(parent);
						
						// update the weights
						tmp.setWeight(node.getWeight() * tmp.getWeight());
						
						parent.add(tmp);
					}
					
				} else if (DEBUG) {
					Logger.log(0, "Can't remove root");
				}			
				
			} else { // remove terminal node
				
				ParseTreeBranch parent = node.getParent();
				parent.trim();
				
			}
		}		

		if (DEBUG) {
			Logger.log(0, "END REMOVENODE:  "+"\n"+tree);
		}
	}
	
	



	/**
	 * prune()
	 * <p>remove all the dead branches</p> 
	 * <p>These are banches that have type=UNKNOWN and only 
	 *    have one child.
 	 */
	private final void prune()
	throws ParseException {
		
		if (DEBUG) {
			Logger.log(0, "PRUNE NODE:  "+currentNode);
		}
		
		if(currentNode != null) {
						
			for(int i=0; i < currentNode.getNumChildren(); i++) {
				
				ParseTreeNode tmp = currentNode.getChild(i);
				
				// precondition:  child is a branch, and type == UNKNOWN
				if(tmp instanceof ParseTreeBranch) {
					
					ParseTreeBranch branch = (ParseTreeBranch)tmp;
					
					if(branch.getType() == ParseTreeBranch.EXP_UNK) {
						if (branch.getNumChildren() == 1) {
							if (DEBUG) {	
								Logger.log(0, "UNKNOWN NODE, pruning:  "+tmp);
							}
							
							removeNode(branch);
							
						} else if(DEBUG) {
							Logger.log(3, "oops, unknown node had extra kids");
						}		
					}
				}
			}
		}	
	
		if (DEBUG) {
			Logger.log(0, "\nAfterPrune:\ncurrentNode:  ");
		}
	}





	/**
	 * updateToken()
	 * <p>updates token where delimiter is any of STANDARD_DELIMITERS,
	 * skipping whitespace-only tokens</p>    
 	 */
	private final void updateToken()
	throws ParseException {
	
		if (DEBUG) { 
			Logger.log(0, "updateToken():  '"+currentToken+'\'');
		}
			
		if ( tokenizer.hasMoreTokens() ) {
			currentToken = tokenizer.nextToken(STANDARD_DELIMITERS);

			// Each space is returned as its own delimiter token, so this recurses once per
			// consecutive whitespace token until a real token or end of input.
			if ( EMPTYSTRING.equals(currentToken.trim()) ) {
				updateToken();
			
				if (DEBUG) {
					Logger.log(0, "end updateToken trimmed whitespace");
				}
			
				return;
			}
	
		} else {
			
			if (DEBUG) {
				Logger.log(0, "Reached end of String to parse"); 		
			}
			
			// "" is the end-of-input marker checked throughout the parser; because whitespace
			// tokens are skipped, an empty token never arrives here any other way.
			currentToken = EMPTYSTRING;
		}
		
		if (DEBUG) {
			Logger.log(0, "end updateToken '"+currentToken+'\'');
		}
	}




	/**
 	* updateTokenRegex()
 	* <p>updates token where delimiter is any of "/"</p>  
	*/
	private final void updateTokenRegex()
	throws ParseException {
		if (DEBUG) {
			Logger.log(0, "updateTokenRegex()");	 
		}
		
		if ( tokenizer.hasMoreTokens() ) {
			// Reads everything up to the next '/', so the body may contain spaces and quotes; the
			// slash itself is consumed by eatEndRegex().
			currentToken = tokenizer.nextToken(REGEX_DELIMITERS);
		} else {					
			currentToken = EMPTYSTRING;
			
			if (DEBUG) {
				Logger.log(1, "\nRegex throw...[ "+currentToken+" ]");
			}

			throw new ParseException("Exception parsing regex, looking for closing [/]", 
			  getParsedProgress() + getRemainingTokens() + '/');		
			}
	}




	/**
 	* updateTokenQuoted()
 	* <p>updates token where delimiter is any of "\""</p>  
	*/
	private final void updateTokenQuoted()
	throws ParseException {
		if (DEBUG) {
			Logger.log(0, "updateTokenQuoted()");	
		}
		
		if ( tokenizer.hasMoreTokens() ) {
			// Appends to what is left after the opening quote was stripped, normally "", giving
			// the full quoted body up to the next '"'.
			currentToken += tokenizer.nextToken(QUOTED_DELIMITERS);
				if (DEBUG) {
					Logger.log(0, "End updateTokenQuoted:  "+currentToken);	
				}
				return;
		} else {
			if (DEBUG) {
				Logger.log(0, "\nQuoted throw...[ "+currentToken+" ]"); 
			}
			
			currentToken = EMPTYSTRING;
			
			throw new ParseException("Exception parsing quoted text, looking for closing [\"]", 
	            getParsedProgress() + getRemainingTokens() + '"');
		}			
	}	
	
	private final ParseTree adjustPrecedence(ParseTree tree) {
		ParseTreeNode root = tree.getRoot();
		
		if (root != null && root.isBranch()) {
			ArrayList list = ParseTree.getLastBranches((ParseTreeBranch) root);
			for (int i=0; i<list.size(); i++) {
				System.out.println((ParseTreeBranch)list.get(i));
				adjustBranchPrecedence((ParseTreeBranch)list.get(i));
				System.out.println("iter:  "+(ParseTreeBranch)list.get(i));
			}
			return tree;
		} else {
			return tree;
		}
	}
	
	
	
	private final void adjustBranchPrecedence(ParseTreeBranch branch) {
		if (branch != null && !branch.isRoot()) {
			if (branch.isOr()) {
				ParseTreeBranch parent = branch.getParent();
				if (parent.isAnd()) {
					ParseTreeBranch grandPa = parent.getParent();
					
					branch.setParent(grandPa);				
					
					if (grandPa != null) {
						grandPa.replace(parent, branch);
					}
					
					parent.setParent(branch);
					
					boolean found=false;
					
					if (parent.find(branch) == 0) {
						found = true;
					}
					
					ParseTreeNode branchChild;
					if (found) {
						branchChild = branch.getChild(1);
					} else {
						branchChild = branch.getChild(0);
					}
					branch.replace(branchChild, parent);
					branchChild.setParent(parent);
					parent.replace(branch, branchChild);
				}
			} else {
				adjustBranchPrecedence(branch.getParent());
			}
		}
	}
	

////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////// END PRIVATE PARSING METHODS /////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////





//////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////// BEGIN UNCLASSIFIED METHODS ////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////// 
	
	private final void initCompiler() {
		this.compiler = new Perl5Compiler();
	}
////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////// END UNCLASSIFIED METHODS/////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////


	public ParseQueryString() {
		initCompiler();
	}

	/**
	 * This class is a wrapper for a StringTokenizer.  It gives the option
	 * of putting back tokens to the stream, and of changing the delimiters
	 * on the fly.
	 *
	 */
	private class ParseTokenizer {
		StringTokenizer tokenizer;
		ArrayList reserve;
		String delimiters;
				
		public boolean hasMoreTokens() {
			if(DEBUG) {
				Logger.log(0, "reserve  "+reserve.size());
			}
			
			boolean hasMore = false;
			
			// tokens remain in either the tokenizer or the reserve
			if (tokenizer.hasMoreTokens() || reserve.size() > 0) {
				hasMore = true;
			}
			
			return hasMore;
		}
		
		public String nextToken() {
			if (reserve.size() == 0) {
				return tokenizer.nextToken();				
			} else {
				return (String) reserve.remove(0); 
			}
		}
		
		public String nextToken(String delim)
		throws ParseException {
			// A token held in reserve was split with the delimiters in force when it was read, so
			// handing it out under a different delimiter set would give a token the caller could
			// not have got from the text. Refusing the switch keeps both paths consistent; putBack
			// is therefore only safe when the next read uses the same delimiters.
			if (reserve.size() > 0 && !delimiters.equals(delim)) {
				throw new ParseException("Can't change delimeters when reserve has members.");
			}
			
			// StringTokenizer.nextToken(delim) permanently switches the underlying tokenizer to
			// the new set, so the set in force is tracked here for the reserve check above.
			delimiters = delim;
				
			// Put-back tokens are returned before anything further is read from the text, in
			// first-in, first-out order.
			if (reserve.size() == 0) {
				return tokenizer.nextToken(delim);					
			} else {
				return (String) reserve.remove(0); 
			}
		}
		
		public void putBack(String token) {
			reserve.add(token);
		}
		
		public ParseTokenizer(String text, String delim, boolean retDelim) {
			// A null query is treated as the empty string, which parses to a tree holding only the
			// root.
			if( text == null ) {
				text = EMPTYSTRING;
			}
			// Delimiters are returned as tokens, so each '(', ')', '/', '*', '"' and each single
			// space arrives as its own one-character token.
			this.tokenizer = new StringTokenizer(text, delim, retDelim);
			this.reserve = new ArrayList();
			this.delimiters = delim;
		}
	}
}
