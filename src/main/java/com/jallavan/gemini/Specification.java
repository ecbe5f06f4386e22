/*
 * Common contract for named items that carry an editable category and description.
 */
package com.jallavan.gemini;

public interface Specification 
{

  public String getName();


  public String getCategory();
  public void setCategory(String newCategory);
  
  public String getDescription();
  public void setDescription(String description);

}
