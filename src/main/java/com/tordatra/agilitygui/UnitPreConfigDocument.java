/*
 * Holds preset unit configs along with node count, button offset and config directory defaults.
 */
package com.tordatra.agilitygui;

public class UnitPreConfigDocument {

    public int nodeCount = 32;

    public int buttonOffset = 11;

    public String configDir = ".";

    public UnitPreConfigItem[] configs = new UnitPreConfigItem[0];

}
