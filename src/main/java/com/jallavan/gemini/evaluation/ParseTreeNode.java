/*
 * Abstract base for parse tree nodes, holding a parent link and an integer weight. Branches
 * override isBranch to return true, and every subclass supplies dump and the two gather methods.
 * getTotalWeight folds weights up the parent chain.
 */
package com.jallavan.gemini.evaluation;

import java.util.ArrayList;

public abstract class ParseTreeNode {

   protected static final int DEFAULT_WEIGHT = 1;

   private ParseTreeBranch    parent;
   private int          weight;

   public boolean isBranch() {
      return false;
   }

   public boolean isLeaf() {
      return !isBranch();
   }

   public int getWeight() {
      return weight;
   }

   /**
    * Multiplies weights up the parent chain: weight 2 under a parent of 3 under a root of 1 gives
    * 6.
    */
   public int getTotalWeight() {
      if (parent == null)
         return weight;
      else
         return weight * (parent.getTotalWeight());
   }

   public void setWeight(int w) {
      weight = w;
   }

   public ParseTreeBranch getParent() {
      return parent;
   }

   public void setParent( ParseTreeBranch b) {
      parent = b;
   }

   public abstract String dump( int indent);
   public abstract void gatherKeywords( ArrayList list);
   public abstract void gatherRegex( ArrayList list);

   /**
    * Only class and weight are compared here; ParseTreeBranch adds its type and children to the
    * comparison.
    */
   public boolean equals( Object other) {
      if ( this == other )
         return true;
      if ( other == null)
         return false;
      if ( getClass() != other.getClass())
         return false;

      ParseTreeNode otherNode = (ParseTreeNode) other;

      if (weight != otherNode.weight) return false;

      return true;
   }


   public ParseTreeNode( ParseTreeBranch par, int w) {
     parent = par;
     weight = w;
   }

   public ParseTreeNode( ParseTreeBranch par) {
      parent = par;
      weight = DEFAULT_WEIGHT;
   }
}
