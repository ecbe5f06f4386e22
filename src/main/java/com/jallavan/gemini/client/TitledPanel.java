/*
 * A left-aligned panel whose toString returns its title, so showing it as text shows the title.
 */
package com.jallavan.gemini.client;

import javax.swing.JPanel;

public class TitledPanel extends JPanel {

  private String title;

  public String toString() { return title; }

  public TitledPanel(String title) {
    this.title = title;
    setAlignmentX(LEFT_ALIGNMENT);
  }
}
