package com.tordatra.agilitygui;

// Tags controlling the use of link configs
public enum LinkConfigTag {
    /**
     * The constant names appear in the spreadsheet and dump output through EnumSet.toString().
     */
    IP_BASED,
    WHITESPACE,
    WIDEBAND,
    DISABLE_SERIAL_XP_CONTROLS,
    NETWORK_ID_ALLOWED,
    UNIQUE_WORD_ALLOWED,
    AWR_WITHOUT_WDB,
}
