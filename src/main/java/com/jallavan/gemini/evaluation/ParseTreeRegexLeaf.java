/*
 * Regular-expression leaf whose content goes to the regex list, not the keyword list;
 * toQueryString leaves it out of the rebuilt query.
 */
package com.jallavan.gemini.evaluation;

import java.util.ArrayList;

public class ParseTreeRegexLeaf extends ParseTreeLeaf {

   /**
    * Shows the content between slashes, the same form getRegexString produces.
    */
   public String toString() {
      return new StringBuffer( "RegexLeaf[weight:").append(getWeight()).append(";  totalWeight:")
                        .append(getTotalWeight()).append(";  /").append(content).append("/]").toString();
   }

   public void gatherKeywords( ArrayList list) {}

   public void gatherRegex( ArrayList list) {
      list.add( getContent());
   }

   public ParseTreeRegexLeaf( ParseTreeBranch par, String txt, int weight) {
      super( par, txt, weight);
   }

   public ParseTreeRegexLeaf( ParseTreeBranch par, String txt) {
      super( par, txt);
   }
}
