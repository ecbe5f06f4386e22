package com.jallavan.gemini.evaluation;

import com.jallavan.gemini.AddressData;
import com.jallavan.gemini.AddressUtils;
import com.jallavan.gemini.Analysis;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.Query;
import com.jallavan.gemini.SearchState;
import com.jallavan.util.DefaultStringTokenList;
import com.jallavan.util.StringTokenList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The standard plugin supplied with this software.  As there is no best
 * way to determine the relevancy of a given document, this is a hybrid
 * method that makes several different judgment calls, and weights them in order
 * to determine an overall rating.
 * 
 * Factors considered in the rating of the given content for the given query:<br>
 * <ol>
 * <li>Whether the query's primary and preferred terms / phrases (including
 * boolean and regular expressions) qualify the content</li>
 * <li>A lexical distance analysis of the primary and preferred terms found in
 * the text content of the document</li>
 * <li>Whether any keyword appears in the document's title or URL</li>
 * </ol>
 */
public class DefaultEvaluator extends AbstractEvaluator {

	// fields acquired in initFields();
	private Query currentQuery;
	private boolean allLetters;
	private boolean allowDuplicates;
	private int MAX_LEXICAL_DISTANCE;
	private double PREFERRED_MAGNIFICATION;
	private int MINIMUM_RATING;
	private ParseTree primaryTree;
	private ParseTree preferredTree;
	private boolean preferredStringOK;
	private boolean primaryStringOK;

	private static final int CONTENT_NOT_QUALIFIED = 0;
	private static final int CONTENT_QUALIFIED = 1;
	private static final int CONTENT_QUALIFIED_REGEX = 2;

	public boolean newQuery(Query query) {
		
		if(query == null){
			if(com.jallavan.Runtime.DEBUG){ Logger.log(10, "Default Evaluator was passed a null query!"); }
			return false;
		}
		
		currentQuery = query;
		
		// immediately parse the query strings because we will need to have
		// this information no matter what
		String primaryStr = query.getPrimaryString();
		String preferredStr = query.getPreferredString();
		if(primaryStr == null){
			primaryStr = "";
		}
		if(preferredStr == null){
			preferredStr = "";
		}

		try{
			primaryTree = ParseTree.createParseTree(primaryStr);
			preferredTree = ParseTree.createParseTree(preferredStr);
		}catch(ParseException pe){
			if(com.jallavan.Runtime.DEBUG){ pe.printStackTrace(); }
			return false;
		}
		// words and phrases are lower-cased like the text; regexes keep their case, since \S is
		// not \s, and are compiled case-insensitive instead
		ArrayList leaves = primaryTree.getAllLeafNodes();
		leaves.addAll(preferredTree.getAllLeafNodes());
		for(int i = 0;i < leaves.size();i++){
			ParseTreeLeaf leaf = (ParseTreeLeaf)leaves.get(i);
			if(!(leaf instanceof ParseTreeRegexLeaf)){ leaf.content = leaf.content.toLowerCase(); }
		}


		// allow duplicate ratings when the primary string has only one keyword
		allowDuplicates = (primaryTree.getAllLeafNodes().size()==1) ? true : false;
		
		// update the convenience booleans
		preferredStringOK = (preferredStr.length() > 0) ? true : false;
		primaryStringOK = (primaryStr.length() > 0) ? true : false;
		
		// note whether the keywords consist only of letters, digits and white space
		List keywords = primaryTree.getKeywords();
		keywords.addAll(preferredTree.getKeywords());
		StringBuffer sb = new StringBuffer();
		Iterator iter = keywords.iterator();
        while(iter.hasNext()){ sb.append(iter.next().toString()); }
        allLetters = true;
        char[] chars = sb.toString().toCharArray();
        int size = chars.length;
		for(int i = 0;i < size;i++){
			if(!Character.isWhitespace(chars[i]) && !Character.isSpace(chars[i]) && !Character.isLetterOrDigit(chars[i])){
				allLetters = false;
				break;
			}
		}

		return true; // we succeeded in initializing for a new query

	}
	
	public boolean allowDuplicateRatings(){
		
		return allowDuplicates;
		
	}
	
	public boolean autoGenerateVisibleContent(){
		
		return false;
		
	}
	
	public int getMinimumAcceptableRating(){
		
		return 1;
		
	}
	
	public String getName(){
		
		return "Default Gemini UDS Evaluator";
		
	}
	
	public String getShortDescription(){
		
		return "Default Gemini UDS Evaluation Plugin";
		
	}
	
	public String getAdvancedDescription(){
		
		return "This plugin implements a number of different relevancy analyses, including average lexical distance analysis, word counting, and punctuation stemming.  It also supports content type searching, the processing of boolean and regular expressions, and keyword/term weighting. The summary it generates consists of snippets of text from each search result that contain some subset of the keywords / search terms provided in the query.";
		
	}

	/**
	 * Rates the content of the given address against the current query and
	 * returns the resulting Analysis.  Content that is empty or does not
	 * qualify gets an Analysis with a rating of -50.
	 * 
	 */
	public Analysis evaluate(AddressData address, SearchState state) {

		int rating = 0;
		int primaryQualification;
		int preferredQualification;
		
		StringTokenList wordList = AddressUtils.generateStringTokenList(address, true);

		if(wordList == null || wordList.size() == 0){
			if(com.jallavan.Runtime.DEBUG){ Logger.log(-1, "wordlist null: " + address.getAddress()); }
			return new Analysis(-50, null);
		}else{
			wordList.toLowercase();
		}
		
		String flatText = wordList.dump();

		// Gate: content is scored when it qualifies on the primary tree, or when primaries are not
		// required and this is past iteration 0. On iteration 0, or when the user requires
		// primaries, unqualified content gets -50.
		primaryQualification = processParseNode(primaryTree.getRoot(), wordList, flatText);
		if( !(currentQuery.didUserRequirePrimaries() || state.getIteration() == 0) || primaryQualification != CONTENT_NOT_QUALIFIED){
			
			if(preferredStringOK){
				preferredQualification = processParseNode(preferredTree.getRoot(), wordList, flatText);
			}else{
				preferredQualification = CONTENT_NOT_QUALIFIED;
			}

			DistanceWrap priPri = null, prefPref = null, prefPri = null;
			// Wraps hold one entry per token position where a keyword (or each space-separated
			// word of a phrase) or regex match occurs. An empty array means none of that kind were
			// found.
			IntWrap[] primaryWraps = buildWraps(wordList, primaryTree, IntWrap.PRIMARY_TYPE, flatText);
			IntWrap[] preferredWraps = buildWraps(wordList, preferredTree, IntWrap.PREFERRED_TYPE, flatText);
			// compareDistances reads element 0 of each array, so it is only called with non-empty
			// arrays. If neither kind is found the content gets -50.
			if(primaryWraps.length > 0){
				priPri = compareDistances(primaryWraps, primaryWraps);
				if(preferredWraps.length > 0){
					prefPri = compareDistances(preferredWraps, primaryWraps);
					prefPref = compareDistances(preferredWraps, preferredWraps);
				}
			}else if(preferredWraps.length > 0){
				prefPref = compareDistances(preferredWraps, preferredWraps);
			}else{
				if(com.jallavan.Runtime.DEBUG){ Logger.log(3, "both wraps have length zero!"); }
				return new Analysis(-50, null);
			}
			
			int cumulativeDist = 0, pairs = 0;
			if(priPri != null){
				cumulativeDist += priPri.getDistance();
				pairs += priPri.getIntWrapPairs();
			}
			if(prefPref != null){
				cumulativeDist += prefPref.getDistance();
				pairs += prefPref.getIntWrapPairs();
			}
			if(prefPri != null){
				cumulativeDist += prefPri.getDistance();
				pairs += prefPri.getIntWrapPairs();
			}
			
			double distanceFactor = 0;
			int simpleKeywordCount = 0;
			// distanceFactor is the mean token gap over counted pairs, e.g. gaps 2, 4 and 6 over 3
			// pairs give 4.0. With no counted pairs, the rating falls back to the raw count of
			// wraps.
			if(cumulativeDist > 0 && pairs > 0){
				distanceFactor = (double)cumulativeDist/(double)pairs;
			}else{
				simpleKeywordCount = primaryWraps.length + preferredWraps.length;
			}

			String titleAndURL = new StringBuffer().append(address.getTitle()).append(' ').append(address.getAddress()).toString().toLowerCase();
			boolean inTitleOrURL = false;
			List allKeywords = preferredTree.getKeywords();
			allKeywords.addAll(primaryTree.getKeywords());
			Iterator iter = allKeywords.iterator();
			while(iter.hasNext()){
				if(titleAndURL.indexOf((String)iter.next()) > -1){
					inTitleOrURL = true;
					break;
				}
			}
			
			// factor in the relative position of the first primary keyword
			if(distanceFactor == 1.0 && primaryWraps.length > 0){ distanceFactor = 1.15 * (distanceFactor + primaryWraps[0].tokenNumber/(double)wordList.size()); }
			rating = (int)(distanceFactor * 100) + simpleKeywordCount;
			// The compound assignment casts back to int, e.g. 126 * 1.2 = 151.2 becomes 151.
			if(inTitleOrURL){ rating *= 1.2; } // boost results with a keyword in the title or URL
			
			// make sure that if the user didn't provide a key the 
			// Other string is accessed if available
			if(allKeywords.size() == 0){ 
				try{
					ParseTree pt = ParseTree.createParseTree(currentQuery.getOtherString());
					allKeywords.addAll(pt.getKeywords());
				}catch(ParseException pe){
					if(com.jallavan.Runtime.DEBUG){ Logger.log(10, "Other keywords didn't parse in Def. Evaluator!!!"); pe.printStackTrace(); }
				}
			}

			// generate summary appropriate for the keywords given and returned
			String summary = AbstractEvaluator.generateDefaultSummary(wordList, allKeywords);
      
			// acquire information to store
			boolean primary = (primaryQualification != CONTENT_NOT_QUALIFIED) ? true : false;
			boolean preferred = (preferredQualification != CONTENT_NOT_QUALIFIED) ? true : false;
			boolean regex = (primaryQualification == CONTENT_QUALIFIED_REGEX || preferredQualification == CONTENT_QUALIFIED_REGEX) ? true : false;

			// Qualified content never drops below MINIMUM_RATING (1). This keeps it apart from the
			// -50 given to rejected content.
			if(rating < MINIMUM_RATING){ rating = MINIMUM_RATING; }

			// make and return the analysis object that helps decide worthiness of result
			return new Analysis(rating, summary, primary, preferred, regex);

		}else{
			if(com.jallavan.Runtime.DEBUG){ Logger.log(0, "Content not qualified: " + address.getAddress()); }
			return new Analysis(-50, null);
		}

	}
	
	/**
	 * Primary weights count once and preferred weights 1.5 times, divided by length in K. E.g.
	 * weights 2 and 2 plus a preferred 2 over 2.0K give (4 + 3) / 2 = 3.5.
	 */
	private final double calculateWeightedDensity(IntWrap[] primary, IntWrap[] preferred, float lengthInK){
		
		double count = 0;
    int size = primary.length;
		for(int i = 0;i < size;i++){ count += primary[i].weighting; }
		size = preferred.length;
		for(int i = 0;i < size;i++){ count += (preferred[i].weighting * PREFERRED_MAGNIFICATION); }
		
		return (count/lengthInK);
		
	}

	/**
	 * Sums the token gaps of all pairs passing shouldCompare whose gap is between 1 and
	 * MAX_LEXICAL_DISTANCE (25). The type of each list is taken from its first element, so both
	 * arrays must be non-empty.
	 */
	private final DistanceWrap compareDistances(IntWrap[] one, IntWrap[] two){

		// check leaf types
		int typeOne = one[0].keywordType;
		int typeTwo = two[0].keywordType;
		int distance = 0, pairs = 0, meas;

		// do the distance analysis - compare each wrap against
		// every entry in the next list... this is o(n**2)
		for(int i = 0;i < one.length;i++){
			for(int j = 0;j < two.length;j++){
				if(one[i].shouldCompare(two[j])){
					meas = Math.abs(one[i].tokenNumber - two[j].tokenNumber);
					if(meas != 0 && meas <= MAX_LEXICAL_DISTANCE){
						distance += meas;
						pairs++;
					}
				}
			}
		}

		// Preferred-to-preferred distance is scaled by 0.7 and mixed distance by 0.85, so those
		// pairs count as closer. The int truncates, e.g. 10 becomes 7.
		if(typeOne == typeTwo && typeOne == IntWrap.PREFERRED_TYPE){
			distance *= 0.7;
		}else if(typeOne != typeTwo){
			distance *= 0.85;
		}

		return new DistanceWrap(distance, pairs);

	}

	/**
	 * Returns CONTENT_QUALIFIED_REGEX when a regex leaf decided the match, so callers can flag
	 * regex results. A null node or an empty word list never qualifies.
	 */
	private static final int processParseNode(ParseTreeNode node, StringTokenList words, String flatText){

		if(node == null || words == null || words.size() == 0){
			if(com.jallavan.Runtime.DEBUG){ Logger.log(0, "Content not qualified due to null node, null or empty wordlist."); }
 			return CONTENT_NOT_QUALIFIED;
		}else{
			if(node.isLeaf()){
				if(node instanceof ParseTreeRegexLeaf){
					ParseTreeRegexLeaf leaf = (ParseTreeRegexLeaf)node;
						PatternCompiler compiler = new Perl5Compiler();
            Pattern pattern = null;
          
						try{
							pattern = compiler.compile(leaf.getContent(), Perl5Compiler.CASE_INSENSITIVE_MASK);
						}catch(MalformedPatternException mpe){
							if(com.jallavan.Runtime.DEBUG){ Logger.log(8, "Bad regex in Evaluator!!!"); }
							return CONTENT_NOT_QUALIFIED;
						}
						PatternMatcher matcher = new Perl5Matcher();

						// see if the whole text matches
            // A regex leaf is tested against the whole flattened text, not token by token, so a
            // pattern may span words.
            if(matcher.contains(flatText, pattern)){
							return CONTENT_QUALIFIED_REGEX;
						}else{
							if(com.jallavan.Runtime.DEBUG){ Logger.log(0, "Content not qualified due to regex not found."); }
							return CONTENT_NOT_QUALIFIED;
						}
				}else if(node instanceof ParseTreeLeaf){
					ParseTreeLeaf leaf = (ParseTreeLeaf)node;
					StringTokenList keyword = new DefaultStringTokenList(leaf.getContent());
					if(keyword == null){
						if(com.jallavan.Runtime.DEBUG){ Logger.log(0, "Content not qualified due to null stringtokenlist for keyword."); }
						return CONTENT_NOT_QUALIFIED;
					}else{
						keyword.toLowercase();
					}
  				// A plain leaf qualifies when its words appear as a contiguous sequence in the
  				// lower-cased word list.
  				if(words.containsSequence(keyword, 0) > -1){
						return CONTENT_QUALIFIED;
					}else{ 
						if(com.jallavan.Runtime.DEBUG){ Logger.log(0, "Content not qualified due to keyword (" + keyword.dump() + ") not found in wordlist (length " + words.size() + ')'); }
						return CONTENT_NOT_QUALIFIED;
					}
				}else{
					if(com.jallavan.Runtime.DEBUG){ Logger.log(7, "A node reported itself as a leaf, isn't a parseTreeLeaf?!?!?!?!"); }
					return CONTENT_NOT_QUALIFIED;
				}
			}else{
				ParseTreeBranch branch = (ParseTreeBranch)node;
				int type = branch.getType();
				int returnVal = CONTENT_QUALIFIED;
				ArrayList kids = branch.getChildren();
  			int childRes;
        int size = kids.size();
				for(int i = 0;i < size;i++){
					childRes = processParseNode((ParseTreeNode)kids.get(i), words, flatText);
					
					// ROOT and AND need every child to qualify. Any regex-qualified child lifts
					// the branch to the regex result.
					if(type == ParseTreeBranch.AND || type == ParseTreeBranch.ROOT){
						// if one node isn't in here, return not qualified
						if(childRes == CONTENT_NOT_QUALIFIED){
							return CONTENT_NOT_QUALIFIED;
						}else if(childRes == CONTENT_QUALIFIED_REGEX){
							returnVal = childRes;
						}
					}else if(type == ParseTreeBranch.OR){
						// any qualifying child qualifies the branch
						if(childRes != CONTENT_NOT_QUALIFIED){
							return childRes;
						}
					}else if(type == ParseTreeBranch.NOT){
						// if this one is in here, that's a problem...
						if(childRes != CONTENT_NOT_QUALIFIED){
							return CONTENT_NOT_QUALIFIED;
						}
					}
				}
				
				// An OR branch that reaches this point had no qualifying child.
				if(type == ParseTreeBranch.OR){
					return CONTENT_NOT_QUALIFIED;
				}
				return returnVal;
			}
    }
  }

	public static void main(String[] args){
		
		try{
			AddressData ad = new AddressData("http://www.sample-host.example/page8.html");
			System.out.println(ad.loadMe());
			ParseTree tree;
			tree = ParseTree.createParseTree("\"jordan blake\"");
			StringTokenList stl = AddressUtils.generateStringTokenList(ad, true);
        stl = ((DefaultStringTokenList)stl).stripNonLettersAndDigits();
			stl.toLowercase();
			System.out.println(stl.dump());
			System.out.println(processParseNode(tree.getRoot(), stl, stl.dump()));
		}catch(Exception e){ e.printStackTrace(); }
		
	}

	private final IntWrap[] buildWraps(StringTokenList wordList, ParseTree pt, 
																		 int inputType, String flatText){

		ArrayList wraps = new ArrayList();
		ArrayList regexLeaves = new ArrayList();
		ArrayList wordLeaves = pt.getAllLeafNodes();

		int i;
		
		// separate regex leaves from the word leaves
		for(i = wordLeaves.size()-1;i > -1;i--){
			// This mutates the list returned by getAllLeafNodes, so regex leaves are moved out of
			// it.
			if(wordLeaves.get(i) instanceof ParseTreeRegexLeaf){
				regexLeaves.add(wordLeaves.remove(i));
			}
		}
		
		// turn word leaves into wraps
		int size = wordLeaves.size();
		for(i = 0;i < size;i++){
			ParseTreeLeaf leaf = (ParseTreeLeaf)wordLeaves.get(i);
			String key = leaf.getContent();
			int weighting = leaf.getWeight();
			StringTokenizer st = new StringTokenizer(key, " ");
			while(st.hasMoreTokens()){
				String subKey = st.nextToken();
				int[] locs = wordList.getAllLocations(subKey);
				for(int m = 0;m < locs.length;m++){
					wraps.add(new IntWrap(locs[m], subKey, weighting, inputType));
				}
			}
		}
		
		// turn regexes into wraps; each match is mapped back to the
		// token index where it ends
		if(regexLeaves.size() > 0){
			int size1 = regexLeaves.size();
			for(i = 0;i < size1;i++){
				ParseTreeRegexLeaf regexLeaf = (ParseTreeRegexLeaf)regexLeaves.get(i);
				String regex = regexLeaf.getContent();
				int weighting = regexLeaf.getWeight();
	      
					PatternCompiler compiler = new Perl5Compiler();
	        Pattern pattern = null;
	        
	        try{
	          pattern = compiler.compile(regex, Perl5Compiler.CASE_INSENSITIVE_MASK);
	        }catch(MalformedPatternException mpe){
	          if(com.jallavan.Runtime.DEBUG){ Logger.log(8, "Malformed regex in default evaluator!!!\n" + mpe.toString()); }
	          // A malformed regex adds no wraps; the remaining leaves are still processed.
	          continue;
	        }
					PatternMatcher matcher = new Perl5Matcher();
					MatchResult result;
					int discard = 0, endOffset;
					String matchText = flatText;
					ArrayList tempLocs = new ArrayList();
					StringTokenList stl;
					// Each loop searches only the text after the previous match. discard tracks
					// the absolute end offset, e.g. ends at 12 then 5 more give 17. The token
					// count of flatText up to that offset, minus one, is the index of the ending
					// token. An empty match at the start is no match: one character is skipped.
					while(matchText.length() > 0 && matcher.contains(matchText, pattern)){
						result = matcher.getMatch();
						endOffset = result.endOffset(0);
						if(endOffset == 0){ discard++; matchText = matchText.substring(1); continue; }
						discard += endOffset;
						stl = new DefaultStringTokenList(flatText.substring(0, discard));
						if(stl != null){
							tempLocs.add(new Integer(stl.size()-1));
							matchText = matchText.substring(endOffset, matchText.length());
						}else{
							break;
						}
					}
					for(int m = 0;m < tempLocs.size();m++){
						wraps.add(new IntWrap(((Integer)tempLocs.get(m)).intValue(), regex, weighting, inputType));
					}
			}
		}

		IntWrap[] ret = new IntWrap[wraps.size()];
		return ((IntWrap[])wraps.toArray(ret));

	}
	
	/**
	 * Limits used by scoring: pairs more than 25 tokens apart are ignored, and ratings are clamped
	 * to at least 1.
	 */
	private final void initFields(){
	
		currentQuery = null;
		allLetters = true;
		allowDuplicates = false;
		MAX_LEXICAL_DISTANCE = 25;
		PREFERRED_MAGNIFICATION = 1.5;
		MINIMUM_RATING = 1;
		preferredStringOK = true;
		primaryStringOK = true;
	
	}
	
	public DefaultEvaluator(){ 
		
		super();
		initFields();
	
	}
	
	private class DistanceWrap{

		private final int distance;
		private final int pairs;
		
		public int getDistance(){ return distance; }
		public int getIntWrapPairs(){ return pairs; }
		
		public DistanceWrap(int distance, int pairs){
			
			this.distance = distance;
			this.pairs = pairs;
			
		}
		
	}
	
	/**
	 * Records where one keyword or regex match occurs (its token index), with the leaf's weight
	 * and whether it is PRIMARY_TYPE or PREFERRED_TYPE.
	 */
	private static class IntWrap{
		
		public static final int PRIMARY_TYPE = 1;
		public static final int PREFERRED_TYPE = 2;
		
		public final int tokenNumber;
		public final String keyword;
		public final int weighting;
		public final int keywordType;
		
		/**
		 * A pair is measured only when the keywords differ and the positions differ. Repeats of
		 * the same word never shorten the distance.
		 */
		public boolean shouldCompare(IntWrap other){
			return ( (!other.keyword.equals(keyword) && other.tokenNumber != tokenNumber) ? true : false );
		}
		
		public String toString(){
			
			StringBuffer sb = new StringBuffer();
			sb.append("IntWrap:");
			sb.append("\n    keyword: ");
			sb.append(keyword);
			sb.append("\n    tokenNumber: ");
			sb.append(tokenNumber);
			sb.append("\n    keywordType: ");
			if(keywordType == PRIMARY_TYPE){
				sb.append("PRIMARY");
			}else if(keywordType == PREFERRED_TYPE){
				sb.append("PREFERRED");
			}else{
				sb.append("UNKNOWN!");
			}
			return sb.toString();
			
		}
		
		public IntWrap(int index, String keyword, int weighting, int keywordType){
			
			this.tokenNumber = index;
			this.keyword = keyword;
			this.weighting = weighting;
			this.keywordType = keywordType; 
			
		}
		
	}

}
