/*
 * Describes an RF configuration by a name, a numeric type, a split flag and two band lists, the
 * possible bands and those fitted in the hardware; each setter and adder returns the same object
 * for chaining, and dumpToString prints every field with band names indented beneath their list.
 */
package com.tordatra.agilitygui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

class RfType {
    String name = null;
    /**
     * Until set, name stays null and rfType stays -1, and dumpToString prints them as "null" and
     * "-1".
     */
    int rfType = -1;
    boolean split = false;
    ArrayList<FrequencyBand> bands = new ArrayList<FrequencyBand>();  // the possible frequency bands
    ArrayList<FrequencyBand> hwBands = new ArrayList<FrequencyBand>();  // the frequency bands in the hardware

    public RfType setName(String name) {
        this.name = name;
        return this;
    }

    public RfType setRfType(int rfType) {
        this.rfType = rfType;
        return this;
    }

    public RfType setSplit(boolean split) {
        this.split = split;
        return this;
    }

    public RfType addBand(FrequencyBand band) {
        this.bands.add(band);
        return this;
    }

    /**
     * The collection is copied into a new list, so later changes to the caller's collection do not
     * reach this object.
     */
    public RfType setBands(Collection<FrequencyBand> bands) {
        this.bands = new ArrayList<FrequencyBand>(bands);
        return this;
    }

    /**
     * Appends without checking against bands, and duplicates are kept.
     */
    public RfType addHwBand(FrequencyBand band) {
        this.hwBands.add(band);
        return this;
    }

    public String dumpToString() {
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        p.format("%s\n", this.name);
        p.format("    rfType = %d\n", this.rfType);
        p.format("    split = %b\n", this.split);
        p.format("    bands:\n");
        // Band names print in insertion order, one per line.
        for (FrequencyBand fb: this.bands) {
            p.format("        %s\n", fb.name);
        }
        p.format("    hwBands:\n");
        for (FrequencyBand fb: this.hwBands) {
            p.format("        %s\n", fb.name);
        }

        return sw.toString();
    }
}
