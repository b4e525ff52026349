/*
 * Holds a radio model's name, numeric type and three feature flags; each setter returns the same
 * object so calls can be chained, and dumpToString renders the fields as an indented text block.
 */
package com.tordatra.agilitygui;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RadioType {
    String name;
    int dbType;
    /**
     * The flags start false, so a feature not set explicitly reads as absent.
     */
    boolean hasSerialPort = false;
    boolean hasMotionDetect = false;
    boolean hasPositionReports = false;

    public RadioType setName(String name) {
        this.name = name;
        return this;
    }

    public RadioType setNumber(int n) {
        this.dbType = n;
        return this;
    }

    public RadioType setHasSerialPort(boolean f) {
        this.hasSerialPort = f;
        return this;
    }

    public RadioType setHasMotionDetect(boolean f) {
        this.hasMotionDetect = f;
        return this;
    }

    public RadioType setHasPositionReports(boolean f) {
        this.hasPositionReports = f;
        return this;
    }

    /**
     * Writes through a PrintWriter into an in-memory StringWriter; each line ends in a literal
     * "\n", not the platform line separator.
     */
    public String dumpToString() {
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        p.format("%s\n", this.name);
        p.format("    dbType = %d\n", this.dbType);
        p.format("    hasSerialPort = %b\n", this.hasSerialPort);
        p.format("    hasMotionDetect = %b\n", this.hasMotionDetect);
        p.format("    hasPositionReports = %b\n", this.hasPositionReports);
        return sw.toString();
    }
}
