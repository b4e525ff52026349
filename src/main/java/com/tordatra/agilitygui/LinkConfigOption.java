/*
 * Describes one selectable link configuration: the radio settings it applies, the radio types and
 * frequency bands it fits, tags, extra MDB variable assignments and per-tag display aliases.
 * Options are built by chaining the setters and adders, each of which mutates this object and
 * returns it. The same fields are then rendered three ways: as a menu label that an alias may
 * rewrite, as a flat row of strings for a spreadsheet, and as a multi-line text dump. The
 * spreadsheet row leaves a setting at -1 as an empty cell.
 */
package com.tordatra.agilitygui;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class LinkConfigOption {
    /**
     * number starts at -1, which toStringUsingAlias treats like any value of 0 or less and prints
     * without a number.
     */
    public int number = -1;
    public String name = null;

    // All items below here may be -1 or null which means do not set this variable
    public int preset = -1;
    public int alternateMatchPreset = -1;
    public boolean clearPreset = false;

    public int bitrate = -1;
    public int radioMacType = -1;
    public int dataPortProtocol = -1;
    public int dataPortMode = -1;

    public int fskDeviation = -1;

    // RSSI threshold, 0 by default
    public int rssiThreshold = 0;

    public int matchPriority = 0;
    // The "more variable" entries are stored as index/value pairs
    public ArrayList<Integer> moreVariableIndexes = new ArrayList<Integer>();
    /**
     * This list is parallel to moreVariableIndexes, so entry i of each forms one pair. addVariable
     * appends to both together, and both renderers read the two lists at the same i.
     */
    public ArrayList<Integer> moreVariableValues = new ArrayList<Integer>();

    // Aliases for the tags for this option.
    public ArrayList<String> aliases = new ArrayList<String>();	// format of strings is: tag:entry_number:name

    // Compatible frequency bands and radio types for this link
    public ArrayList<FrequencyBand> frequencyBands = new ArrayList<FrequencyBand>();
    public ArrayList<RadioType> radioTypes = new ArrayList<RadioType>();
    
    // Tags are used for special cases
    public EnumSet<LinkConfigTag> tags = EnumSet.noneOf( LinkConfigTag.class);

    /**
     * Each setter stores the value as given, without checks, and returns this so calls can chain,
     * and passing -1 restores the "do not set" state.
     */
    public LinkConfigOption setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }
    
    public LinkConfigOption setClearPreset(boolean clearPreset) {
        this.clearPreset = clearPreset;
        return this;
    }
    
    public LinkConfigOption setRadioMacType(int radioMacType) {
        this.radioMacType = radioMacType;
        return this;
    }

    public LinkConfigOption setDataPortProtocol(int dataPortProtocol) {
        this.dataPortProtocol = dataPortProtocol;
        return this;
    }
    
    public LinkConfigOption setDataPortMode(int dataPortMode) {
        this.dataPortMode = dataPortMode;
        return this;
    }

    public LinkConfigOption setFskDeviation(int fskDeviation) {
        this.fskDeviation = fskDeviation;
        return this;
    }

    public LinkConfigOption setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
        return this;
    }

    public LinkConfigOption setName( String name) {
        this.name = name;
        return this;
    }

    public LinkConfigOption setNumber(int number) {
        this.number = number;
        return this;
    }

    public LinkConfigOption setPreset(int preset) {
        this.preset = preset;
        return this;
    }

    public LinkConfigOption setAlternateMatchPreset(int preset) {
        this.alternateMatchPreset = preset;
        return this;
    }

    public LinkConfigOption setMatchPriority(int matchPriority) {
        this.matchPriority = matchPriority;
        return this;
    }

    /**
     * Adding the same index twice keeps both pairs, and both renderers print them.
     */
    public LinkConfigOption addVariable( int index, int value) {
        this.moreVariableIndexes.add( index);
        this.moreVariableValues.add( value);
        return this;
    }

    /**
     * No format is checked here. The alias lookups need the tag:number:name form with both colons
     * present, though the number part may be empty.
     */
    public LinkConfigOption addAlias( String name) {
        this.aliases.add( name);
        return this;
    }

    /**
     * EnumSet ignores a duplicate tag, and its toString prints tags in enum declaration order.
     */
    public LinkConfigOption addTag( LinkConfigTag tag) {
        this.tags.add( tag);
        return this;
    }

    /**
     * Bands are kept in call order with duplicates included, and getSpreadsheetRow numbers them by
     * their HwTables index rather than by their position here.
     */
    public LinkConfigOption addFrequencyBand( FrequencyBand band) {
        this.frequencyBands.add( band);
        return this;
    }
    
    public LinkConfigOption addRadioType( RadioType radio) {
        this.radioTypes.add( radio);
        return this;
    }

    /**
     * The first alias that begins with the tag plus a colon is used, so tag "W" matches "W:2:Wide"
     * but not "WB:1:x", and the split limit of 3 keeps any colons in the name. "W:2:Wide" gives
     * "2.   Wide", while "W::Wide" keeps the option's own number. With no match or a null tag,
     * name and number are used as they are.
     */
    public String toStringUsingAlias( String tag) {
        String displayName = name;
        int displayNumber = number;
        if( tag != null) {
            for( String alias: aliases) {
                if( alias.startsWith( tag + ":")) {
                    String[] parts = alias.split( ":", 3);
                    if( ! parts[1].isEmpty()) {
                        // A non-numeric number field makes parseInt throw NumberFormatException.
                        displayNumber = Integer.parseInt( parts[1]);
                    }
                    displayName = parts[2];
                    break;
                }
            }
        }
        // A number of 0 or less, including the default -1, gets five leading spaces instead, which
        // lines the name up with single-digit entries such as "2.   ".
        if( displayNumber > 0) {
            return String.format( "%d.   %s", displayNumber, displayName);
        } else {
            return String.format( "     %s", displayName);
        }
    }

    /**
     * This does the same alias lookup as toStringUsingAlias but returns 0, not the option's
     * number, when the tag is null, no alias matches or the alias number is empty.
     */
    public int getStaticNumberForAlias( String tag) {
        int displayNumber = 0;

        if( tag != null) {
            for( String alias: aliases) {
                if( alias.startsWith( tag + ":")) {
                    String[] parts = alias.split( ":", 3);
                    if( ! parts[1].isEmpty()) {
                        displayNumber = Integer.parseInt( parts[1]);
                    }
                    break;
                }
            }
        }

        return displayNumber;
    }
    
    @Override
    public String toString() {
        return toStringUsingAlias( null);
    }

    /**
     * The columns in order are number, name, preset, clearPreset, bitrate, fskDeviation,
     * radioMacType, dataPortProtocol, dataPortMode, tags, radio types, bands, MDB variables and
     * aliases. A value of -1 gives an empty cell. Radio types are joined with commas and the other
     * lists with newlines.
     */
    public List<String> getSpreadsheetRow() {
        ArrayList<String> row = new ArrayList<String>();
        // number
        row.add( Integer.toString( number));
        // name
        row.add( name);
        // preset, clearPreset
        row.add( (preset != -1) ?
                        String.format( "%d", preset) :
                        "");
        row.add( String.format( "%b", clearPreset));
        row.add( (bitrate != -1) ?
                        String.format( "%d", bitrate) :
                        "");
        row.add( (fskDeviation != -1) ?
                        String.format( "%d", fskDeviation) :
                        "");
        row.add( (radioMacType != -1) ?
                        String.format( "%d", radioMacType) :
                        "");
        row.add( (dataPortProtocol != -1) ?
                        String.format( "%d", dataPortProtocol) :
                        "");
        row.add( (dataPortMode != -1) ?
                        String.format( "%d", dataPortMode) :
                        "");
        row.add( tags.toString());
        StringBuilder sb = new StringBuilder();
        for( RadioType rt: radioTypes) {
            if( sb.length() > 0) {
                sb.append( ",");
            }
            sb.append( rt.name);
        }
        row.add( sb.toString());
        sb = new StringBuilder();
        for( FrequencyBand band: frequencyBands) {
            if( sb.length() > 0) {
                sb.append( "\n");
            }
            // Bands show their HwTables index plus one, so index 0 appears as "1:".
            sb.append( String.format( "%d: %s", (band.index + 1), band.name));
        }
        row.add( sb.toString());
        sb = new StringBuilder();
        // Each pair becomes "name(index)=value" on its own line, trim drops the final newline, and
        // an empty list leaves an empty cell.
        for( int i = 0; i < moreVariableIndexes.size(); i++){
            int index = moreVariableIndexes.get( i);
            int value = moreVariableValues.get( i);
            String varName = RadioMdbInfo.getMdbVariableNameByIndex( index, "?", true);
            sb.append( String.format( "%s(%d)=%d\n", varName, index, value));
        }
        row.add( sb.toString().trim());
        sb = new StringBuilder();
        for( String alias: aliases) {
            if( sb.length() > 0) {
                sb.append( "\n");
            }
            sb.append( alias);
        }
        row.add( sb.toString());
        return row;
    }

    public String dumpToString() {
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter( sw);

        p.format( "%s\n", name);
        for( String alias: aliases) {
            p.format( "    alias = %s\n", alias);
        }
        p.format( "    number = %d\n", number);
        // preset is printed raw, so an unset preset shows as -1.
        p.format( "    preset = %d\n", preset);
        p.format( "    clearPreset = %b\n", clearPreset);
        // bitrate counts as set only when positive, while the next four count from zero, so a
        // bitrate of 0 prints "(not set)" but an fskDeviation of 0 prints 0.
        p.format( "    bitrate = %s\n", (bitrate > 0) ? bitrate : "(not set)");
        p.format( "    fskDeviation = %s\n", (fskDeviation >= 0) ? fskDeviation : "(not set)");
        p.format( "    radioMacType = %s\n", (radioMacType >= 0) ? radioMacType : "(not set)");
        p.format( "    dataPortProtocol = %s\n", (dataPortProtocol >= 0) ? dataPortProtocol : "(not set)");
        p.format( "    dataPortMode = %s\n", (dataPortMode >= 0) ? dataPortMode : "(not set)");
        p.format( "    tags = %s\n", tags.toString());
        p.format( "    radioTypes =");
        for( RadioType rt: radioTypes) {
            p.format( " %s", rt.name);
        }
        p.format( "\n");
        p.format( "    frequencyBands:\n");
        for( FrequencyBand fb: frequencyBands) {
            p.format( "        %s\n", fb.name);
        }
        
        for( int i = 0; i < moreVariableIndexes.size(); i++){
            int index = moreVariableIndexes.get( i);
            int value = moreVariableValues.get( i);
            String varName = RadioMdbInfo.getMdbVariableNameByIndex( index, "?", true);
            // Each MDB pair gets its own indented line, including the last, since nothing here
            // trims the output.
            p.format( "    MDB %s (%d) set to %d\n", varName, index, value);
        }

        return sw.toString();
    }
}
