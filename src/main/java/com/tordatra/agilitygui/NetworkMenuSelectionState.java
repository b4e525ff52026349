/*
 * Holds a string selection path and an integer expansion state through plain get/set pairs, with
 * no checks on the values.
 */
package com.tordatra.agilitygui;

public class NetworkMenuSelectionState {

    public NetworkMenuSelectionState() {
    }

    public String[] getSelectionPath() {
        return selectionPath;
    }

    public void setSelectionPath(String[] selectionPath) {
        this.selectionPath = selectionPath;
    }

    public Integer[] getExpansionState() {
        return expansionState;
    }

    public void setExpansionState(Integer[] expansionState) {
        this.expansionState = expansionState;
    }

    /**
     * Both arrays start null and are stored and returned as given, not copied.
     */
    protected String selectionPath[];
    protected Integer expansionState[];

}
