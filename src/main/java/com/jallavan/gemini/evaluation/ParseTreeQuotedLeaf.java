/*
 * Quoted-phrase leaf whose content counts as a keyword and never as a regex; toQueryString wraps
 * it in the syntax's quote string when the syntax accepts quotes.
 */
package com.jallavan.gemini.evaluation;

import java.util.ArrayList;

public class ParseTreeQuotedLeaf extends ParseTreeLeaf {

   public String toString() {
      return new StringBuffer( "QuotedLeaf[weight:").append(getWeight()).append(";  totalWeight:")
                        .append(getTotalWeight()).append("\";  ").append(content).append("\"]").toString();
   }

   public void gatherKeywords( ArrayList list) {
      list.add( getContent());
   }

   public void gatherRegex( ArrayList list) {}

   public ParseTreeQuotedLeaf( ParseTreeBranch par, String exp, int weight) {
      super( par, exp, weight);
   }

   public ParseTreeQuotedLeaf( ParseTreeBranch par, String exp) {
      super( par, exp);
   }
}
