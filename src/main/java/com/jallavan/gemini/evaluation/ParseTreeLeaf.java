package com.jallavan.gemini.evaluation;

/**
 * A leaf of the parse tree: one word, phrase or regular expression of the query.
 */
public abstract class ParseTreeLeaf extends ParseTreeNode {

   protected String content;

   public String getContent() {
      return content;
   }

   /**
    * One tab per indent level before the leaf's own text, with no line end.
    */
   public String dump( int indent) {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i < indent; i++) {
         sb.append("\t");
      }
      return sb.append(toString()).toString();
   }

   /**
    * Leaves are equal when class and own weight match, as for any node, and their content too.
    */
   public boolean equals( Object other) {
      if (!super.equals(other))
         return false;
      // The cast holds because super.equals has already required the same class.
      String otherContent = ((ParseTreeLeaf) other).content;
      // A null content equals only another null content.
      return content == null ? otherContent == null : content.equals(otherContent);
   }

   public ParseTreeLeaf( ParseTreeBranch par, String exp, int weight) {
      super( par, weight);
      content = exp;
   }

   public ParseTreeLeaf( ParseTreeBranch par, String exp) {
      super( par);
      content = exp;
   }
}
