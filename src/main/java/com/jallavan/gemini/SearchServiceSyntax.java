/*
 * Describes which boolean and phrase operators a search service understands and the text it uses
 * for each. The constructor sorts a list of SSQueryOperator objects into one slot per operand
 * kind. The accept and get methods then answer per kind, treating an empty slot as unsupported
 * with an empty operator string. The default operator falls back to SSQueryOperator.AND when none
 * is given.
 */
package com.jallavan.gemini;

import java.util.List;

public class SearchServiceSyntax
{
  
  /*************************************************
   * ATTRIBUTES
   *************************************************/
  
  Object DEFAULT_OPERATOR;
  /**
   * Null means not set; getDefaultOperator then returns DEFAULT_OPERATOR.
   */
  Object defaultOperator;
  
  SSQueryOperator notOperator;
  SSQueryOperator andOperator;
  SSQueryOperator orOperator;
  SSQueryOperator xorOperator;
  SSQueryOperator quoteOperator;
  SSQueryOperator nearOperator;
  
  
  /**************************************************
   * GETTERS
   **************************************************/
  
  
  /**
   * @return defaultOperator, or DEFAULT_OPERATOR if none was set
   */
  public Object getDefaultOperator() {
  if (this.defaultOperator != null)
    return this.defaultOperator;
  else
    return this.DEFAULT_OPERATOR;
  }
  
  /**
   * An operator that is present but reports isSupported() as false counts the same as an absent
   * one. The same holds for every accept method below.
   */
  public boolean acceptNot() {
    if (this.notOperator != null) return this.notOperator.isSupported();
    else return false;
  }
  
  public boolean acceptAnd() {
    if (this.andOperator != null) return this.andOperator.isSupported();
    else return false;
  }
  
  public boolean acceptOr() {
    if (this.orOperator != null) return this.orOperator.isSupported();
    else return false;
  }
  
  public boolean acceptXor() {
    if (this.xorOperator != null) return this.xorOperator.isSupported();
    else return false;
  }
  
  public boolean acceptNear() {
    if (this.nearOperator != null) return this.nearOperator.isSupported();
    else return false;
  }
  
  public boolean acceptQuote() {
    if (this.quoteOperator != null) return this.quoteOperator.isSupported();
    else return false;
  }
  
  /**
   * Returns "" for an absent operator, so callers can concatenate without a null check. The
   * operator's string is returned even when it reports itself unsupported.
   */
  public String getNotString() {
    if (this.notOperator != null) return this.notOperator.getOpString();
    else return "";
  }
  
  public String getAndString() {
    if (this.andOperator != null) return this.andOperator.getOpString();
    else return "";
  }

  public String getOrString() {
    if (this.orOperator != null) return this.orOperator.getOpString();
    else return "";
  }
  
  public String getXorString() {
    if (this.xorOperator != null) return this.xorOperator.getOpString();
    else return "";
  }
  
  public String getNearString() {
    if (this.nearOperator != null) return this.nearOperator.getOpString();
    else return "";
  }
  
  public String getQuoteString() {
    if (this.quoteOperator != null) return this.quoteOperator.getOpString();
    else return "";
  }
  
  
  /*****************************************
   * CONSTRUCTORS & INITIALIZATION
   *****************************************/
  
  private final void init() {
    // Assigned on every instance here rather than declared as a static constant.
    this.DEFAULT_OPERATOR = SSQueryOperator.AND;
    this.defaultOperator = null;
    this.notOperator = null;
    this.andOperator = null;
    this.orOperator = null;
    this.xorOperator = null;
    this.quoteOperator = null;
    this.nearOperator = null;
  }
  
  public SearchServiceSyntax(List operatorList,
                             Object defaultOperator) {
    // init() first clears every slot, so only operators found in the list below end up set. The
    // argument then overrides the null default.
    this.init();
    this.defaultOperator = defaultOperator;
    // toArray throws ArrayStoreException if the list holds anything other than SSQueryOperator
    // objects, and a null list throws NullPointerException.
    SSQueryOperator[] operators = 
      (SSQueryOperator[]) operatorList.toArray(new SSQueryOperator[0]);
    for (int i = 0; i < operators.length; i++) {
      if (operators[i] != null) {
        // Operands are matched by identity (==), not equals. If two operators share an operand,
        // the later one wins; null entries and operands matching none of the six are skipped. For
        // example, [orOp, andOp1, andOp2] leaves andOperator at andOp2.
        if (operators[i].getOperand() == SSQueryOperator.AND) {
          this.andOperator = operators[i];
        }
        else if (operators[i].getOperand() == SSQueryOperator.OR) {
          this.orOperator = operators[i];
        }
        else if (operators[i].getOperand() == SSQueryOperator.XOR) {
          this.xorOperator = operators[i];
        }
        else if (operators[i].getOperand() == SSQueryOperator.NOT) {
          this.notOperator = operators[i];
        }
        else if (operators[i].getOperand()== SSQueryOperator.NEAR) {
          this.nearOperator = operators[i];
        }
        else if (operators[i].getOperand() == SSQueryOperator.QUOTE) {
          this.quoteOperator = operators[i];
        }
      }
    }
  }
  
}
