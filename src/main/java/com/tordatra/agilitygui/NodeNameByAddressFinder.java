package com.tordatra.agilitygui;

/**
 * Returns null, rather than throwing, when no node has the given address.
 */
public interface NodeNameByAddressFinder {
    /**
     * Find the node name by its address, else return null if
     * there is no such node.
     */
    String findNodeNameByAddress(String addressString);
}
