/*
 * Interior node of a query parse tree, holding an operator type code, at most two children added
 * through add, an implied flag and an id drawn from a static counter. dump and the gather methods
 * recurse into the children in order, so output follows the query's left-to-right order. Equality
 * compares type, weight and the children pairwise, recursing through their own equals methods.
 */
package com.jallavan.gemini.evaluation;

import java.util.ArrayList;

public class ParseTreeBranch extends ParseTreeNode {

   /**
    * isUnknown treats this and the two codes below alike. TERM_UNK, EXP_UNK and PAREN are visible
    * only within the package.
    */
   public static final int                      UNKNOWN = -1;
   static final int                     TERM_UNK = -2;
   static final int                     EXP_UNK = -3;

   public static final int                      ROOT = 0;
   public static final int                      AND = 1;
   public static final int                      OR = 2;
   public static final int                      NOT = 3;
   static final int                     PAREN = 4;

   /**
    * Shared by all branches: each constructor call takes the next value, starting at 1. The id
    * appears in toString but is ignored by equals.
    */
   private static int                  uniqueID = 1;

   private int                  type;
   private ArrayList            children;
   /**
    * Starts false and is changed only from within the package through setImplied.
    */
   private boolean                  implied;
   private int id;

   /**
    * Maps a type code to the label used by toString; codes outside the known set give "???".
    */
   public static String getTypeName( int t) {
      if (t == ROOT) return "ROOT";
      else if (t == AND) return "AND";
      else if (t == OR) return "OR";
      else if (t == NOT) return "NOT";
      else if (t == PAREN) return "()";
      else if (t == UNKNOWN) return "UNKNOWN";
      else if (t == TERM_UNK) return "TERM_UNK";
      else if (t == EXP_UNK) return "EXP_UNK";
      else return "???";
   }

   /**
    * Allows at most two children and throws ParseException on a third. It does not set the child's
    * parent, so callers must link that separately.
    */
   public void add(ParseTreeNode child) throws ParseException {
      if (children.size() < 2)
         children.add(child);
      else
         throw new ParseException("Broken parser:  attempting to add child  to node that already has 2 children");
   }

   public int getType() {
      return type;
   }

   /**
    * A null branch is reported as ROOT.
    */
   public static int getType( ParseTreeBranch branch) {
      if (branch == null)
         return ROOT;
      else
         return branch.getType();
   }

   public void setType(int t) {
      type = t;
   }

   /**
    * An index at or past the end gives null instead of throwing.
    */
   public ParseTreeNode getChild(int n) {
      if (children.size() > n)
         return (ParseTreeNode)children.get(n);
      else
         return null;
   }

   /**
    * Matches by identity, not equals. The loop stops at the first hit by pushing i to the end, and
    * -1 means the node is absent.
    */
   public int find( ParseTreeNode node) {
      int pos = -1;
      for (int i=0; i < children.size(); i++) {
         if (node == children.get(i)) {
            pos = i;
            i = children.size();
         }
      }

      return pos;
   }

   /**
    * Removes the last child; does nothing when there are no children.
    */
   public void trim() {
      if (children.size() > 0) {
         children.remove(children.size() - 1);
      }
   }

   /**
    * Indexes outside 0 to size-1 are ignored.
    */
   public void trim(int n) {
      int size = children.size();
      if (n < size && n >= 0) {
         children.remove(n);
      }
   }

   /**
    * Replaces every identical occurrence; the new node's parent link is left unchanged.
    */
   public void replace( ParseTreeNode oldNode, ParseTreeNode newNode) {
      int size = children.size();

      for (int i=0; i < size; i++) {
         if (oldNode == children.get(i))
            children.set( i, newNode);
      }
   }

   /**
    * Returns the backing list itself, so changes made through it bypass the two-child limit in
    * add.
    */
   public ArrayList getChildren() {
      return children;
   }

   public int getNumChildren() {
      return children.size();
   }

   public boolean isBranch() {
      return true;
   }

   public boolean isUnknown() {
      boolean result = false;
      if (type == UNKNOWN || type == TERM_UNK || type == EXP_UNK) result = true;

      return result;
   }

   public boolean isRoot() {
      boolean result = false;
      if (type == ROOT) result = true;

      return result;
   }

   public boolean isAnd() {
      boolean result = false;
      if (type == AND) result = true;

      return result;
   }

   public boolean isOr() {
      boolean result = false;
      if (type == OR) result = true;

      return result;
   }

   public boolean isNot() {
      boolean result = false;
      if (type == NOT) result = true;

      return result;
   }


   public String toString() {
      return new StringBuffer(  "ParseTreeBranch[weight:").append(getWeight()).append(", type:")
                        .append( getTypeName(type)).append(", id:").append(id).append(']').toString();
   }

   /**
    * Each level is indented one more tab. Leaf children get an extra newline after their own dump,
    * and a blank line follows the branch's children.
    */
   public String dump( int indent) {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i < indent; i++) {
         sb.append("\t");
      }
      sb.append(new StringBuffer().append(toString()).append('\n').toString());
      ArrayList kids = getChildren();
      for (int i=0; i < kids.size(); i++) {
         ParseTreeNode ptn = (ParseTreeNode)kids.get(i);
         sb.append( ptn.dump( indent+1));
         if (ptn.isLeaf()) sb.append("\n");
      }
      sb.append("\n");
      return sb.toString();
   }

   /**
    * Keywords are gathered in child order, which keeps the list in the query's reading order.
    */
   public void gatherKeywords( ArrayList list) {
      ArrayList kids = getChildren();
      for (int i=0; i < kids.size(); i++) {
         ((ParseTreeNode)kids.get(i)).gatherKeywords( list);
      }
   }

   public void gatherRegex( ArrayList list) {
      ArrayList kids = getChildren();
      for (int i=0; i < kids.size(); i++) {
         ((ParseTreeNode)kids.get(i)).gatherRegex( list);
      }
   }

   void setImplied( boolean value) {
      implied = value;
   }

   boolean isImplied() {
      return implied;
   }

   /**
    * Compares type, weight, child count and then each child in order; id, implied flag and parent
    * are ignored.
    */
   public boolean equals(Object other) {
      if ( this == other )
         return true;
      if ( other == null)
         return false;
      if ( getClass() != other.getClass())
         return false;

      ParseTreeBranch otherBranch = (ParseTreeBranch) other;

      if ( type != otherBranch.type)
         return false;
      if (getWeight() != otherBranch.getWeight())
         return false;
      if (children.size() != otherBranch.children.size())
         return false;

      for (int i=0; i < children.size(); i++) {
         if (!(children.get(i)).equals(otherBranch.children.get(i)))
            return false;
      }

      return true;
   }

   private final void initImplied() { implied = false; }

   /**
    * The parent is only stored on this node; the new branch is not added to the parent's children.
    */
   public ParseTreeBranch( ParseTreeBranch parent, int ty, int wt) {
      super(parent, wt);
      initImplied();
      type = ty;
      children = new ArrayList();
      id = uniqueID++;
   }

   public ParseTreeBranch( ParseTreeBranch parent, int ty) {
      this(parent, ty, DEFAULT_WEIGHT);
   }

   /**
    * Creates a branch of type UNKNOWN with the default weight.
    */
   public ParseTreeBranch( ParseTreeBranch par) {
      this(par, UNKNOWN);
   }
}
