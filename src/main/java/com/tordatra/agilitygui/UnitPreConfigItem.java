package com.tordatra.agilitygui;

import java.util.HashMap;

/**
 * UnitPreConfigItem - A pre-configured unit configuration.
 * <p>
 * Defines a link configuration file or other preset value used
 * to initially configure a unit.
 */
public class UnitPreConfigItem {

    /** Config Name, e.g. "Master" or "Slave" */
    public String name;

    /**
     * Name of the config file to be used to configure this unit.
     */
    public String file;

    /**
     * Type of item; "default" unless set otherwise.
     */
    public String type = "default";

    /**
     * Target address to execute this config on.
     * Defaults to the keyword "form".
     */
    public String targetAddress = "form";

    /**
     * Button node-address to run this node config at.
     */
    public String buttonAddress = "\"192.168.1.11+\"";

    /** Whether to read key serial number from unit. */
    public boolean readSerialNumber = false;

    /** Parameters for building unit configs */
    public HashMap<String, String> params = new HashMap<String, String>();

    @Override
    public String toString() {
        // Returns null when name is unset, which is the case for a new instance.
        return name;
    }
}
