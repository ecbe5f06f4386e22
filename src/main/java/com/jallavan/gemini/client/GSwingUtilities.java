/*
 * Holds static Swing layout helpers, here one that lines up the first components of several
 * BoxLayout rows by padding them to a common width.
 */
package com.jallavan.gemini.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class GSwingUtilities {

  public static final String COMBOBOX_OTHER = "Other...";

  /**
   * Every container must use BoxLayout and have a first component; if any check fails it returns
   * false before changing anything. Otherwise each row gets a rigid strip after its first
   * component, so all reach the widest width plus 7: widths 40 and 55 give 62, with pads of 22 and
   * 7.
   */
  protected static boolean alignXBoxContainers(ArrayList boxes) {
    int largestWidth = 0;
    for ( int i = 0; i < boxes.size(); ++i ) {
      Container cont = (Container)( boxes.get(i) );
      if ( !(cont.getLayout() instanceof BoxLayout) ) return false;
      Component comp = cont.getComponent(0);
      if ( comp == null ) return false;
      if ( comp.getPreferredSize().width > largestWidth ) largestWidth = comp.getPreferredSize().width;
    }
    largestWidth += 7;
    for ( int i = 0; i < boxes.size(); ++i ) {
      Container cont = (Container)( boxes.get(i) );
      Component comp = cont.getComponent(0);
      int diffWidth = largestWidth - comp.getPreferredSize().width;
      if ( diffWidth > 0 )
        cont.add( Box.createRigidArea(new Dimension(diffWidth , 1)), 1);
    }
    return true;
  }
}
