/*
 * Public holder for one tab's title, component and TabIdent, plus the getAndSetButtonsEnabled and
 * getOnly flags, both false unless set.
 */
package com.tordatra.agilitygui;

import javax.swing.JComponent;

public class TabInfo {
  
  public String title;
  public JComponent component;
  public TabIdent ident;
  public boolean getAndSetButtonsEnabled = false;
  public boolean getOnly = false;
  
  public TabInfo(String title, JComponent component, TabIdent ident) {
    this.title = title;
    this.component = component;
    this.ident = ident;
  }
  
}
