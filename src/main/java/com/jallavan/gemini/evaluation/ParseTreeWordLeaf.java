/*
 * Plain word leaf whose content is gathered as a keyword and never as a regex; toQueryString
 * writes it unchanged.
 */
package com.jallavan.gemini.evaluation;

import java.util.ArrayList;

public class ParseTreeWordLeaf extends ParseTreeLeaf {
   public String toString() {
      return new StringBuffer( "WordLeaf[weight:").append(getWeight()).append(";  totalWeight:")
                        .append(getTotalWeight()).append(";  ").append(content).append(']').toString();
   }

   public void gatherKeywords( ArrayList list) {
      list.add( getContent());
   }

   public void gatherRegex( ArrayList list) {}

   public ParseTreeWordLeaf( ParseTreeBranch par, String exp, int weight) {
      super( par, exp, weight);
   }

   public ParseTreeWordLeaf( ParseTreeBranch par, String exp) {
      super( par, exp);
   }
}
