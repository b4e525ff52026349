package com.tordatra.agilitygui;

/**
 * Identifies the tabs on the MainFrame.
 */

public enum TabIdent {
  /**
   * Each constant identifies one MainFrame tab, kept in alphabetical order.
   */
  BURNIN,
  CONFIG,
  IP,
  MAIN,
  MAINTENANCE,
  NETWORK,
  SERIALPORT,
  STATS,
  STATUS,
  SWHW
}
