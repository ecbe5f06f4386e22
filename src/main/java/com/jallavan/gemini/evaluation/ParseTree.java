/*
 * Wraps the root of a parsed search query and turns it back into query text or token lists.
 * ParseQueryString builds the tree, either inside createParseTree or directly. toQueryString then
 * walks the tree recursively, asking a SearchServiceSyntax which operators the target service
 * accepts and how to spell them, while getLevel decides where parentheses go. Keywords and regular
 * expressions are collected by the nodes' gather methods and joined by createSpaceDelimString. The
 * instance methods treat a null root as an empty tree.
 */
package com.jallavan.gemini.evaluation;

import com.jallavan.gemini.Logger;
import com.jallavan.gemini.SSQueryOperator;
import com.jallavan.gemini.SearchServiceSyntax;

import java.util.ArrayList;
import java.util.List;

public class ParseTree {

   private static final String   SPACE = " ";
   private static final String   LEFT_PAREN  = "(";
   private static final String   RIGHT_PAREN = ")";

   private ParseTreeNode                     root;


   /**
    * Command-line check that parses the first argument and rebuilds it with an AND default against
    * a six-entry operator table, in which XOR and NEAR are created with false. All output goes
    * through Logger only when the runtime DEBUG flag is set, and a parse failure is logged rather
    * than rethrown.
    */
   public static void main(String[] args) {
      if (args.length > 0) {
         ParseQueryString pqs = new ParseQueryString();
         try {
            ParseTree tree = pqs.parse(args[0]);

            if (com.jallavan.Runtime.DEBUG) Logger.log( 0, tree);

            ArrayList al = new ArrayList();
            SSQueryOperator op = SSQueryOperator.createQueryOperator( SSQueryOperator.AND,  "+", true);
            al.add(op);
            op = SSQueryOperator.createQueryOperator( SSQueryOperator.OR, "OR ", true);
            al.add(op);
            op = SSQueryOperator.createQueryOperator( SSQueryOperator.XOR, "XOR ", false);
            al.add(op);
            op = SSQueryOperator.createQueryOperator( SSQueryOperator.NEAR, "NEAR", false);
            al.add(op);
            op = SSQueryOperator.createQueryOperator( SSQueryOperator.NOT, "-", true);
            al.add(op);
            op = SSQueryOperator.createQueryOperator( SSQueryOperator.QUOTE, "'", true);
            al.add(op);


            if (com.jallavan.Runtime.DEBUG) Logger.log( 0,  "---");
            if (com.jallavan.Runtime.DEBUG) Logger.log( 0, tree.reformQueryString( al, SSQueryOperator.AND));
            if (com.jallavan.Runtime.DEBUG) Logger.log( 0, "---");
         }
         catch (ParseException e) {
            if (com.jallavan.Runtime.DEBUG) Logger.log( 0, e.toString());
         }
      }
   }

   /**
    * Uses a fresh ParseQueryString on each call, so no parser state carries over between calls; a
    * ParseException from parse reaches the caller.
    */
   public static ParseTree createParseTree(String s) throws ParseException {
     ParseQueryString pqs = new ParseQueryString();
     return pqs.parse(s);
   }

   public ParseTree( ParseTreeNode r) {
      root = r;
   }

   public ParseTreeNode getRoot() {
      return root;
   }

   public String toString() {
      if (root != null)
         return root.dump( 0);
      else
         return "Empty Tree";
   }

   public List getKeywords() {
      ArrayList words = new ArrayList();
      if (root != null) root.gatherKeywords(words);
      return words;
   }

   public ArrayList getRegex() {
      ArrayList regex = new ArrayList();
      if (root != null) root.gatherRegex( regex);

      return regex;
   }

   /**
    * Builds the text by concatenating each child's rendering. Operators the syntax lacks are
    * degraded or dropped silently, and a branch with no children yields an empty string. Each
    * branch appends a space after its children, so nested branches leave runs of spaces in the
    * output.
    */
   public String toQueryString(ParseTreeNode node, SearchServiceSyntax syntax) {
      StringBuffer sb = new StringBuffer();

      if (node != null) {
         if (node.isLeaf()) {
            ParseTreeLeaf leaf = (ParseTreeLeaf) node;

            // Word content is appended with no trailing space; the enclosing branch supplies the
            // separator.
            if (leaf instanceof ParseTreeWordLeaf) {
               sb.append(leaf.getContent());
            }
            else if (leaf instanceof ParseTreeQuotedLeaf) {
               // Quoted content is wrapped in the quote string only when the syntax accepts
               // quotes; otherwise the bare text is written and the phrase loses its grouping.
               if (syntax.acceptQuote()) {
                  sb.append(syntax.getQuoteString());
                  sb.append(leaf.getContent());
                  sb.append(syntax.getQuoteString());
                  sb.append(SPACE);
               }
               else {
                  sb.append(leaf.getContent());
                  sb.append(SPACE);
               }
            }
            else if (leaf instanceof ParseTreeRegexLeaf) {
               // regex leaves are not part of the translated query
            }
            else {
               if (com.jallavan.Runtime.DEBUG) Logger.log( 2,  "unknown leaf type in query translation");
            }
         }
         else {
            ParseTreeBranch branch = (ParseTreeBranch)node;

            if (branch.getNumChildren() > 0) {
               // The root is level 0 and its direct children are level 1, so only branches at
               // least two below the root get parentheses. For ROOT → AND → OR, the OR is at level
               // 2, and with the "OR " string from main its children a and b come out as "(a OR
               // b)".
               int level = ParseTree.getLevel( branch);
               if (branch.getType() == ParseTreeBranch.NOT) {
                  // When the syntax has no NOT operator the whole negated subtree is omitted, so
                  // the rebuilt query matches more than the parsed one.
                  if (syntax.acceptNot()) {
                     sb.append(syntax.getNotString());
                     int size = branch.getNumChildren();
                     // A single child follows the not string directly, so "-" and word a give
                     // "-a"; several children are separated by spaces.
                     if (size != 1) {
                        if (level > 1) sb.append(LEFT_PAREN);
                        for (int i=0; i < size; i++) {
                           sb.append(toQueryString( branch.getChild(i), syntax));
                           sb.append(SPACE);
                        }
                        if (level > 1) sb.append(RIGHT_PAREN);
                     }
                     else {
                        sb.append(toQueryString( branch.getChild(0), syntax));
                     }
                     sb.append(SPACE);
                  }
               }
               else if (branch.isAnd()) {
                  int size = branch.getNumChildren();
                  // Children are joined by spaces, and the and string goes before each later child
                  // only when AND is not the default. With "+" and an OR default, a and b become
                  // "a +b".
                  if (syntax.acceptAnd()) {
                     if (size > 1) {
                        if (level > 1) sb.append(LEFT_PAREN);
                        for (int i=0; i < size - 1; i++) {
                           sb.append(toQueryString( branch.getChild(i), syntax));
                           sb.append(SPACE);
                           if (syntax.getDefaultOperator() != SSQueryOperator.AND)
                              sb.append(syntax.getAndString());
                        }
                        sb.append(toQueryString( branch.getChild( size-1), syntax));
                        if (level > 1) sb.append(RIGHT_PAREN);
                     }
                     else {
                        sb.append(toQueryString( branch.getChild(0), syntax));
                     }
                     sb.append(SPACE);
                  }
                  else {
                     // Without an AND operator the branch is still written: with plain spaces if
                     // AND is the default, otherwise joined by the or string. If OR is unsupported
                     // as well, the branch is omitted.
                     if (syntax.getDefaultOperator() == SSQueryOperator.AND) {
                        if (size > 1) {
                           if (level > 1) sb.append(LEFT_PAREN);
                           for (int i=0; i < size - 1; i++) {
                              sb.append(toQueryString( branch.getChild(i), syntax));
                              sb.append(SPACE);
                           }
                           sb.append(toQueryString( branch.getChild( size-1), syntax));
                           if (level > 1) sb.append(RIGHT_PAREN);
                        }
                        else {
                           sb.append(toQueryString( branch.getChild(0), syntax));
                        }
                        sb.append(SPACE);
                     }
                     else {
                        if (syntax.acceptOr()) {
                           if (size > 1) {
                              if (level > 1) sb.append(LEFT_PAREN);
                              for (int i=0; i < size - 1; i++) {
                                 sb.append(toQueryString( branch.getChild(i), syntax));
                                 sb.append(SPACE);
                                 sb.append(syntax.getOrString());
                              }
                              sb.append(toQueryString( branch.getChild( size-1), syntax));
                              if (level > 1) sb.append(RIGHT_PAREN);
                           }
                           else {
                              sb.append(toQueryString( branch.getChild(0), syntax));
                           }
                           sb.append(SPACE);
                        }
                     }
                  }
               }
               else if (branch.getType() == ParseTreeBranch.OR) {
                  // Without OR support only the first child is kept, and any others are dropped.
                  if (syntax.acceptOr()) {
                     int size = branch.getNumChildren();
                     if (size > 1) {
                        if (level > 1) sb.append(LEFT_PAREN);
                        for (int i=0; i < size - 1; i++) {
                           sb.append(toQueryString( branch.getChild(i), syntax));
                           sb.append(SPACE);
                           sb.append(syntax.getOrString());
                        }
                        sb.append(toQueryString( branch.getChild( size-1), syntax));
                        if (level > 1) sb.append(RIGHT_PAREN);
                     }
                     else {
                        sb.append(toQueryString( branch.getChild(0), syntax));
                     }
                     sb.append(SPACE);
                  }
                  else {
                     // OR is not defined/known.  Just drop it.
                     sb.append( toQueryString( branch.getChild(0), syntax));
                     sb.append(SPACE);
                  }
               }
               else if (branch.getType() == ParseTreeBranch.ROOT) {
                  /**
                   * We're at the top of the tree
                   */
                  int size = branch.getNumChildren();
                  // ROOT children are separated by spaces and never parenthesized.
                  for (int i=0; i < size; i++) {
                     sb.append(toQueryString( branch.getChild(i), syntax));
                     sb.append(SPACE);
                  }
               }
               else {
                  // PAREN and the unknown types add nothing to the output; they are only logged
                  // when DEBUG is set.
                  if (com.jallavan.Runtime.DEBUG) Logger.log( 0, new StringBuffer("UNKNOWN branch:  ").append(branch).toString());
               }
            }
         }
      }

      return sb.toString();
   }

   /**
    * Builds a new SearchServiceSyntax from the operator list and default on every call; the
    * overload below reuses a syntax the caller already holds.
    */
   public String reformQueryString( List ssQueryProps, Object defaultOperator) {

      return toQueryString( root, new SearchServiceSyntax( ssQueryProps, defaultOperator));
   }

   public String reformQueryString( SearchServiceSyntax syntax) {
      return toQueryString( root, syntax);
   }

   /**
    * Collects depth-first, left to right, so every leaf kind (regex leaves included) appears in
    * reading order; an empty tree gives an empty list.
    */
   public ArrayList getAllLeafNodes() {
      ArrayList list = new ArrayList();
      getAllChildNodes( list, root);
      return list;
   }

   private static final void getAllChildNodes( ArrayList list, ParseTreeNode node) {
      if (node != null) {
         if (!node.isLeaf()) {
            ParseTreeBranch branch = (ParseTreeBranch) node;

            for (int i=0; i < branch.getNumChildren(); i++) {
               getAllChildNodes( list, branch.getChild(i));
            }
         }
         else
            list.add(node);
      }
   }

   public String getKeywordString() {
      // getKeywords is declared as List, so its result is copied into an ArrayList to fit
      // createSpaceDelimString.
      return createSpaceDelimString( new ArrayList( getKeywords()), false);
   }

   public String getRegexString() {
      return createSpaceDelimString( getRegex(), true);
   }

   /**
    * Keywords come first, then slash-wrapped regexes, with one space between them only when both
    * parts are non-empty.
    */
   public String getAllMembersString() {
      String regexStr = getRegexString();
      String kwStr = getKeywordString();

      if (regexStr.length() == 0)
         return kwStr;
      else if (kwStr.length() == 0)
         return regexStr;
      else
         return new StringBuffer().append(kwStr).append(' ').append(regexStr).toString();
   }

   /**
    * Every token must be a String. Each token is followed by a space, and the substring cuts the
    * final one, so ["a", "b"] with regex true gives "/a/ /b/". An empty list gives an empty
    * string.
    */
   public static String createSpaceDelimString( ArrayList tokens, boolean regex) {
      int size = tokens.size();
      if (size > 0) {
         StringBuffer sb = new StringBuffer();
         for (int i=0; i < size; i++) {
            if (regex) sb.append("/");
            sb.append( (String)tokens.get(i));
            if (regex) sb.append("/");

            sb.append( SPACE);
         }

         return sb.substring( 0, sb.length() - 1);
      }
      return "";
   }

   /**
    * Counts parent links up to the node with no parent, which is level 0; a null node gives -1.
    */
   public static int getLevel( ParseTreeNode node) {
      if (node == null) {
         return -1;
      }
      if (node.getParent() == null) {
         return 0;
      }
      return 1 + getLevel( node.getParent());
   }

   /**
    * Collects, depth-first and left to right, each branch at or below the given one that has no
    * branch children. The given branch alone is returned when none of its children are branches,
    * even if it has no children at all.
    */
   public static ArrayList getLastBranches( ParseTreeBranch branch) {
      ArrayList list = new ArrayList();
      getLastBranches( branch, list);
      return list;
   }

   private static final void getLastBranches( ParseTreeBranch branch, ArrayList list) {
      boolean hasChildBranch = false;
      for (int i=0, size = branch.getNumChildren(); i < size; i++) {
         ParseTreeNode child = branch.getChild(i);

         // Children must be non-null here, since isBranch is called on each one.
         if (child.isBranch()) {
            hasChildBranch = true;
            getLastBranches( (ParseTreeBranch) child, list);
         }
      }

      if (!hasChildBranch)
         list.add( branch);
   }

   /**
    * Branch ids and implied flags are not part of the comparison, so two separately parsed copies
    * of one query compare equal.
    */
   public boolean equals( Object other) {
      if ( this == other )
         return true;
      if ( other == null)
         return false;
      if ( getClass() != other.getClass())
         return false;

      ParseTree otherParseTree = (ParseTree) other;

      // Two empty trees are equal; otherwise the comparison is structural through the node equals
      // methods.
      return root == null ? otherParseTree.root == null : root.equals( otherParseTree.root);
   }
}
